/*
 * Stand-in for the office-to-PDF preview server (yunpan.previewUrl) that DefaultPreviewServiceImpl
 * calls: GET /api/officeToPdf?id=&filename=&ext=&download_url= fetches download_url and answers
 * - for Word, PowerPoint and other documents: a PDF naming the file and its size, with the text of
 *   a docx/pptx (its paragraphs) when it has any;
 * - for xls/xlsx: a zip of HTML pages in the frameset form that DefaultPreviewServiceImpl rewrites
 *   (index.html with the frame "frSheet", tabstrip.html whose links target it, sheetNNN.html that
 *   check window.name), one sheet page per worksheet of an xlsx.
 * Errors: 401 a parameter is missing, 402 the document could not be downloaded, 502 the document
 * is encrypted (an OOXML extension on an OLE container), 503 the conversion failed, 415 an
 * extension it does not convert. GET / answers the dispatcher's probe.
 *
 * Start: java stubs.preview.PreviewServerStub <port>
 */
package stubs.preview;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import stubs.fileserver.FileServerStub;

import static stubs.fileserver.FileServerStub.query;
import static stubs.fileserver.FileServerStub.readAll;
import static stubs.fileserver.FileServerStub.send;

public class PreviewServerStub {
    private static final Charset GBK = Charset.forName("GBK");
    private static final List<String> EXCEL = Arrays.asList("xls", "xlsx");
    private static final List<String> OOXML = Arrays.asList("docx", "dotx", "pptx", "ppsx", "xlsx");
    private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "dot", "dotx", "rtf", "odt", "wps",
            "ppt", "pptx", "pps", "ppsx", "odp", "dps", "csv");
    private static BaseFont font;

    private Server server;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PreviewServerStub <port>");
            System.exit(2);
        }
        PreviewServerStub stub = new PreviewServerStub().start(Integer.parseInt(args[0]));
        System.out.println("preview server stand-in on " + stub.getUrl());
    }

    public PreviewServerStub start(int port) throws IOException {
        server = FileServerStub.serve(port, this::handle);
        return this;
    }

    public void stop() {
        FileServerStub.stop(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + FileServerStub.port(server);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String path = request.getPathInfo();
            if ("/".equals(path)) {
                send(response, 200, "text/plain", "preview server stand-in".getBytes(StandardCharsets.UTF_8));
            } else if ("/api/officeToPdf".equals(path)) {
                convert(response, query(request.getQueryString()));
            } else {
                error(response, 404, "no such api: " + path);
            }
        } catch (Exception e) {
            error(response, 500, String.valueOf(e));
        }
    }

    private void convert(HttpServletResponse response, Map<String, String> query) throws IOException {
        String id = query.get("id");
        String ext = String.valueOf(query.get("ext")).toLowerCase();
        String fileName = query.get("filename");
        String downloadUrl = query.get("download_url");
        boolean excel = EXCEL.contains(ext);
        if (isEmpty(id) || isEmpty(query.get("ext")) || isEmpty(downloadUrl) || (!excel && isEmpty(fileName))) {
            error(response, 401, "id, ext, download_url (and filename for a document) are required");
            return;
        }
        if (!excel && !DOCUMENTS.contains(ext)) {
            error(response, 415, "cannot convert ." + ext);
            return;
        }
        byte[] document;
        try {
            document = fetch(downloadUrl);
        } catch (IOException e) {
            error(response, 402, "download failed: " + e.getMessage());
            return;
        }
        boolean ole = document.length >= 4 && (document[0] & 0xFF) == 0xD0 && (document[1] & 0xFF) == 0xCF
                && (document[2] & 0xFF) == 0x11 && (document[3] & 0xFF) == 0xE0;
        if (ole && OOXML.contains(ext)) {
            error(response, 502, "the document is encrypted");
            return;
        }
        try {
            if (excel) {
                Map<String, List<List<String>>> sheets = "xlsx".equals(ext) ? readXlsx(document)
                        : singleSheet("Sheet1", "." + ext + " document of " + document.length + " bytes");
                send(response, 200, "application/zip", htmlZip(id, sheets));
            } else {
                send(response, 200, "application/pdf", pdf(fileName, ext, document));
            }
        } catch (Exception e) {
            error(response, 503, "conversion failed: " + e);
        }
    }

    /** The bytes at url; a file server answering isFileExist: false counts as a failure. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("status " + conn.getResponseCode() + " from " + url);
            }
            if ("false".equals(conn.getHeaderField("isFileExist"))) {
                throw new IOException("file is not exist: " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] pdf(String fileName, String ext, byte[] document) throws Exception {
        List<String> lines = new ArrayList<>();
        if (OOXML.contains(ext)) {
            Map<String, String> parts = unzip(document);
            for (Map.Entry<String, String> part : parts.entrySet()) {
                if (part.getKey().equals("word/document.xml") || part.getKey().matches("ppt/slides/slide\\d+\\.xml")) {
                    for (String paragraph : part.getValue().split("</w:p>|</a:p>")) {
                        String text = texts(paragraph, "(?:w|a):t");
                        if (!text.isEmpty()) {
                            lines.add(text);
                        }
                    }
                }
            }
        } else if ("csv".equals(ext)) {
            lines.addAll(Arrays.asList(new String(document, StandardCharsets.UTF_8).split("\r?\n")));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, out);
        pdf.open();
        pdf.addTitle(fileName);
        pdf.add(new Paragraph(fileName, font(16, Color.BLACK)));
        pdf.add(new Paragraph("converted from ." + ext + ", " + document.length + " bytes", font(10, Color.GRAY)));
        for (String line : lines) {
            pdf.add(new Paragraph(line, font(12, Color.BLACK)));
        }
        pdf.close();
        return out.toByteArray();
    }

    /** The project's watermark font (resource /resources/SIMHEI.TTF: CJK, Latin and digits). */
    private static synchronized Font font(float size, Color color) throws Exception {
        if (font == null) {
            try (InputStream in = PreviewServerStub.class.getResourceAsStream("/resources/SIMHEI.TTF")) {
                font = in == null ? BaseFont.createFont()
                        : BaseFont.createFont("SIMHEI.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, readAll(in), null);
            }
        }
        return new Font(font, size, Font.NORMAL, color);
    }

    /** Sheet name -> rows of cell texts, in workbook order. */
    private static Map<String, List<List<String>>> readXlsx(byte[] document) throws IOException {
        Map<String, String> parts = unzip(document);
        String workbook = parts.get("xl/workbook.xml");
        if (workbook == null) {
            throw new IOException("not an xlsx workbook");
        }
        Map<String, String> targets = new HashMap<>();
        Matcher rel = Pattern.compile("<Relationship\\b[^>]*>").matcher(String.valueOf(parts.get("xl/_rels/workbook.xml.rels")));
        while (rel.find()) {
            String target = attribute(rel.group(), "Target");
            targets.put(attribute(rel.group(), "Id"), target.startsWith("/") ? target.substring(1) : "xl/" + target);
        }
        List<String> shared = new ArrayList<>();
        Matcher si = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL).matcher(String.valueOf(parts.get("xl/sharedStrings.xml")));
        while (si.find()) {
            shared.add(texts(si.group(1), "t"));
        }
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        Matcher sheet = Pattern.compile("<sheet\\b[^>]*>").matcher(workbook);
        while (sheet.find()) {
            String xml = parts.get(targets.get(attribute(sheet.group(), "r:id")));
            List<List<String>> rows = new ArrayList<>();
            Matcher row = Pattern.compile("<row\\b[^>]*?(?:/>|>(.*?)</row>)", Pattern.DOTALL).matcher(String.valueOf(xml));
            while (row.find()) {
                TreeMap<Integer, String> cells = new TreeMap<>();
                Matcher c = Pattern.compile("<c\\b([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL).matcher(String.valueOf(row.group(1)));
                while (c.find()) {
                    String type = attribute(c.group(1), "t");
                    String body = String.valueOf(c.group(2));
                    Matcher v = Pattern.compile("<v>(.*?)</v>", Pattern.DOTALL).matcher(body);
                    String value = "inlineStr".equals(type) ? texts(body, "t") : v.find() ? unescape(v.group(1)) : "";
                    if ("s".equals(type) && !value.isEmpty()) {
                        value = shared.get(Integer.parseInt(value.trim()));
                    }
                    cells.put(column(attribute(c.group(1), "r"), cells.size()), value);
                }
                List<String> cols = new ArrayList<>();
                for (Map.Entry<Integer, String> cell : cells.entrySet()) {
                    while (cols.size() < cell.getKey()) {
                        cols.add("");
                    }
                    cols.add(cell.getValue());
                }
                rows.add(cols);
            }
            sheets.put(unescape(attribute(sheet.group(), "name")), rows);
        }
        return sheets;
    }

    private static Map<String, List<List<String>>> singleSheet(String name, String text) {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        sheets.put(name, Arrays.asList(Arrays.asList(text)));
        return sheets;
    }

    /** The zip of HTML pages (GBK) of the sheets, in the frameset form with the frame "frSheet". */
    private static byte[] htmlZip(String id, Map<String, List<List<String>>> sheets) throws IOException {
        String head = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gbk\">";
        StringBuilder tabs = new StringBuilder(head).append("</head><body>\n");
        StringBuilder links = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, GBK)) {
            int n = 0;
            for (Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()) {
                String page = String.format("sheet%03d.html", ++n);
                StringBuilder html = new StringBuilder(head).append("<title>").append(escape(sheet.getKey()))
                        .append("</title>\n<script>if (window.name!=\"frSheet\") window.location.replace(\"index.html\");</script>\n")
                        .append("</head><body><table border=\"1\">\n");
                for (List<String> row : sheet.getValue()) {
                    html.append("<tr>");
                    for (String cell : row) {
                        html.append("<td>").append(escape(cell)).append("</td>");
                    }
                    html.append("</tr>\n");
                }
                entry(zip, page, html.append("</table></body></html>\n"));
                tabs.append("<a href=\"").append(page).append("\" target=\"frSheet\">").append(escape(sheet.getKey())).append("</a>\n");
                links.append("<a href=\\\"").append(page).append("\\\" target=\\\"frSheet\\\">").append(escape(sheet.getKey())).append("</a> ");
            }
            entry(zip, "index.html", new StringBuilder(head).append("<title>").append(id).append("</title>\n")
                    .append("<script>var sheetLinks = \"").append(links).append("\";</script>\n</head>\n")
                    .append("<frameset rows=\"*,32\">\n<frame src=\"sheet001.html\" name=\"frSheet\">\n")
                    .append("<frame src=\"tabstrip.html\" name=\"frTabs\" scrolling=\"no\">\n</frameset></html>\n"));
            entry(zip, "tabstrip.html", tabs.append("</body></html>\n"));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, CharSequence html) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(html.toString().getBytes(GBK));
        zip.closeEntry();
    }

    /** The XML parts of an OOXML package, by name; fails on a file that is not a zip. */
    private static Map<String, String> unzip(byte[] document) throws IOException {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(document))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels")) {
                    parts.put(entry.getName(), new String(readAll(zip), StandardCharsets.UTF_8));
                }
            }
        }
        if (parts.isEmpty()) {
            throw new IOException("not an OOXML package");
        }
        return parts;
    }

    private static String texts(String xml, String tag) {
        StringBuilder text = new StringBuilder();
        Matcher t = Pattern.compile("<(" + tag + ")(?:\\s[^>]*)?>(.*?)</\\1>", Pattern.DOTALL).matcher(xml);
        while (t.find()) {
            text.append(unescape(t.group(2)));
        }
        return text.toString();
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /** The zero-based column of a cell reference like "C7"; next when the cell has none. */
    private static int column(String ref, int next) {
        if (ref == null) {
            return next;
        }
        int col = 0;
        for (char ch : ref.toCharArray()) {
            if (Character.isLetter(ch)) {
                col = col * 26 + (Character.toUpperCase(ch) - 'A' + 1);
            }
        }
        return col - 1;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void error(HttpServletResponse response, int status, String message) throws IOException {
        FileServerStub.sendJson(response, status, FileServerStub.error(message));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
