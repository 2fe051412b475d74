package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a table from a resource of the program: one row per line, columns separated by '|',
 * UTF-8. Column i of every row goes to the i-th Vector; a missing column reads as "". A missing
 * resource gives empty columns.
 */
public final class ResourceLoader {
    public Vector[] load(String path, int columns) {
        Vector[] table = new Vector[columns];
        for (int i = 0; i < columns; i++) {
            table[i] = new Vector();
        }
        String text;
        try {
            text = new String(read(getClass().getResourceAsStream(path)), "UTF-8");
        } catch (Exception e) {
            return table;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            for (int i = 0, from = 0; i < columns; i++) {
                int bar = line.indexOf('|', from);
                if (bar < 0 || i == columns - 1) {
                    bar = line.length();
                }
                table[i].addElement(line.substring(Math.min(from, line.length()), bar).trim());
                from = bar + 1;
            }
        }
        return table;
    }

    /**
     * All the bytes of the stream, which is closed after.
     */
    public static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
