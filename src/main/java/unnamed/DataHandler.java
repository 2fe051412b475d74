/*
 * Callbacks for a handler that receives data sources and Contact2 arrays, with start, stop, index
 * and enable controls.
 */
package unnamed;

public interface DataHandler {

    public abstract void addSource(DataSource dataSource);

    public abstract void setItems(Contact2[] items);

    public abstract void appendItems(Contact2[] items);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void setIndex(int index);

    public abstract void setEnabled(boolean en);

}
