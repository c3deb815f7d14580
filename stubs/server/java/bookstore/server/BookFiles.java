/*
 * Part of the stand-in for the book store server (see BookStoreServer): makes the files the
 * server hands out from its catalogue data. Placeholder PNG images (covers, banners, logos),
 * plain sample PDFs, and the book download: a ZIP holding <digitalBookid>.pdf, encrypted with the
 * user password md5(Bookid + digitalBookid) in lowercase hex, and <digitalBookid>.db, an SQLite
 * database with the table "content" the app's readers and in-book search query.
 */
package bookstore.server;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BookFiles {

    private BookFiles() {
    }

    /** md5 of the UTF-8 text as 32 lowercase hex digits. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A plain PNG of the given size: one colour, chosen from the key, with a dark frame. Keys one
     * apart in their hash ("cover1", "cover2") get hues 137 degrees apart.
     */
    static byte[] png(int width, int height, String key) throws IOException {
        int hue = Math.floorMod(key.hashCode() * 137, 360);
        int colour = java.awt.Color.HSBtoRGB(hue / 360f, 0.45f, 0.85f) & 0xFFFFFF;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean frame = x < 4 || y < 4 || x >= width - 4 || y >= height - 4;
                image.setRGB(x, y, frame ? 0x333333 : colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A PDF of the given pages with a Latin heading and page number on each (the standard fonts
     * have no Persian glyphs). With a user password it is encrypted (AES, 128 bits).
     */
    static byte[] pdf(String heading, int pages, String userPassword) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(20, 20, page.getMediaBox().getWidth() - 40, page.getMediaBox().getHeight() - 40);
                    content.stroke();
                    content.beginText();
                    content.setFont(font, 16);
                    content.newLineAtOffset(50, page.getMediaBox().getHeight() - 80);
                    content.showText(heading);
                    content.newLineAtOffset(0, -40);
                    content.showText("Page " + i + " of " + pages);
                    content.endText();
                }
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(),
                        userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                policy.setPreferAES(true);
                document.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The per-book SQLite database. Table "content", columns in the order the app reads them by
     * position: id, categoryid, bandid, title, descript, pagenumber, IsFavorite, fileName (0-based
     * PDF page index), xsearch. A book without a table of contents gets one row with bandid "-".
     */
    static byte[] contentDb(JSONObject book) throws IOException, JSONException {
        Path file = Files.createTempFile("bookstore-content", ".db");
        try {
            Files.delete(file);
            try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                try (Statement statement = db.createStatement()) {
                    statement.executeUpdate("CREATE TABLE content (id INTEGER PRIMARY KEY, categoryid INTEGER,"
                            + " bandid TEXT, title TEXT, descript TEXT, pagenumber INTEGER, IsFavorite INTEGER,"
                            + " fileName INTEGER, xsearch TEXT)");
                    statement.executeUpdate("PRAGMA user_version = 1");
                }
                JSONArray toc = book.optJSONArray("toc");
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO content VALUES (?,?,?,?,?,?,?,?,?)")) {
                    if (toc == null || toc.length() == 0) {
                        addRow(insert, 1, 0, "-", book.getString("title"), book.optString("descript"), 1, "");
                    } else {
                        for (int i = 0; i < toc.length(); i++) {
                            JSONObject entry = toc.getJSONObject(i);
                            String bandId = entry.getString("bandid");
                            addRow(insert, i + 1, Integer.parseInt(bandId.split("-")[1]), bandId, entry.getString("title"),
                                    entry.optString("descript"), entry.getInt("page"), entry.optString("xsearch"));
                        }
                    }
                }
            }
            return Files.readAllBytes(file);
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static void addRow(PreparedStatement insert, int id, int category, String bandId, String title,
                               String descript, int page, String xsearch) throws SQLException {
        insert.setInt(1, id);
        insert.setInt(2, category);
        insert.setString(3, bandId);
        insert.setString(4, title);
        insert.setString(5, descript);
        insert.setInt(6, page);
        insert.setInt(7, 0);
        insert.setInt(8, page - 1);
        insert.setString(9, xsearch);
        insert.executeUpdate();
    }

    /** The download of a bought book: <digitalBookid>.pdf (encrypted) and <digitalBookid>.db. */
    static byte[] bookZip(JSONObject book) throws IOException, JSONException {
        String bookId = book.getString("id");
        String digitalId = book.getString("digitalid");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(digitalId + ".pdf"));
            zip.write(pdf("Book " + digitalId, book.getInt("pages"), md5(bookId + digitalId)));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(digitalId + ".db"));
            zip.write(contentDb(book));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The free sample: the first pages (at most 3), not encrypted. */
    static byte[] samplePdf(JSONObject book) throws IOException, JSONException {
        int pages = Math.max(1, Math.min(3, book.optInt("pages")));
        return pdf("Sample of book " + book.getString("id"), pages, null);
    }
}
