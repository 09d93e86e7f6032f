/*
 * Build step for the vendor resource stand-in: aapt has no package-id option, so this copies the
 * apk that aapt made and sets the id of the package chunk in resources.arsc.
 * Usage: java SetPackageId.java IN.ap_ OUT.ap_ ID
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SetPackageId {
    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("resources.arsc")) {
                    ByteBuffer table = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    // the table header (12 bytes), then the global string pool, then the package
                    int packageChunk = 12 + table.getInt(12 + 4);
                    table.putInt(packageChunk + 8, Integer.parseInt(args[2]));
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }
}
