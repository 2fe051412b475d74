package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A local file (JSR-75). Paths carry no scheme: "/root1/dir/name.txt".
 */
public final class FileReader {
    private FileConnection connection;

    /**
     * Never throws: a file that cannot be opened fails on its first read or write.
     */
    public static FileReader open(String path) {
        FileReader file = new FileReader();
        try {
            file.connection = (FileConnection) Connector.open("file://" + path);
        } catch (Exception e) {
        }
        return file;
    }

    private FileConnection connection() throws IOException {
        if (connection == null) {
            throw new IOException();
        }
        return connection;
    }

    public final byte[] readAll() throws IOException {
        return ResourceLoader.read(connection().openInputStream());
    }

    /**
     * Creates the file when it is missing; the stream writes after the last byte less skip.
     */
    public final OutputStream openOutputStream(long skip) throws IOException {
        FileConnection c = connection();
        if (!c.exists()) {
            c.create();
        }
        return c.openOutputStream(c.fileSize() - skip);
    }

    /**
     * Replaces the file's content and closes it. Errors are dropped.
     */
    public final void write(byte[] data) {
        try {
            FileConnection c = connection();
            if (c.exists()) {
                c.truncate(0L);
            } else {
                c.create();
            }
            OutputStream out = c.openOutputStream();
            out.write(data);
            out.close();
        } catch (IOException e) {
        }
        try {
            close();
        } catch (IOException e) {
        }
    }

    public final void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }
}
