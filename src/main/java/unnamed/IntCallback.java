/*
 * Callback with three int setters: setC, setX and setY.
 */
package unnamed;

public interface IntCallback {
    void setC(int i);
    void setX(int i);
    void setY(int i);
}
