/*
 * Callback contract for a finished Command2, an int state change and an int error code.
 */
package unnamed;

public interface ResultListener2
{

	abstract void onResult(Command2 command);

	abstract void onStateChanged(int i);

	abstract void onError(int i);
}
