package unnamed;

/**
 * Receives the path chosen in a DirectoryBrowser: a folder ends with "/".
 */
public interface DirectoryListener {
    public void pathChosen(String path);
}
