/*
 * Records each page's drawing calls in its own canvas and writes its own PDF from them, instead of
 * a native document; getPages() stays empty here, unlike Android, because finishPage never fills
 * the real page list.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfDocument, whose native PDF writer does not run under
 * Robolectric (the document counts as closed from the start). Each page gets a canvas that turns
 * the calls the report renderer makes (text, lines, rectangles, paths, bitmaps) into PDF drawing
 * operators; writeTo writes a plain PDF 1.4 file of the finished pages with the standard
 * Helvetica fonts (WinAnsi text) and the bitmaps as RGB images. Use with
 * @Config(shadows = ShadowPdfDocument.class).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final ArrayList<PageCanvas> pages = new ArrayList<>();
    @RealObject
    private PdfDocument real;
    private PdfDocument.Page current;

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed non-zero handle replaces the native document, so closed() reads the document as
        // open until close resets the field.
        return 1L;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed()) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas(info.getPageWidth(), info.getPageHeight())),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed()) throw new IllegalStateException("document is closed!");
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        // Android's finishPage releases the page's canvas; here it stays usable after finishing.
        pages.add((PageCanvas) page.getCanvas());
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed()) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        ArrayList<byte[]> objects = new ArrayList<>();
        // Objects 1 to 4: catalog, page tree and the two fonts; then per page its dictionary, its
        // content stream and its images.
        objects.add(null);
        objects.add(null);
        // Only these two fonts exist, so any typeface other than bold falls back to plain
        // Helvetica.
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        StringBuilder kids = new StringBuilder();
        for (PageCanvas page : pages) {
            int pageNumber = objects.size() + 1;
            objects.add(null);
            StringBuilder images = new StringBuilder();
            for (int i = 0; i < page.images.size(); i++) {
                Bitmap image = page.images.get(i);
                images.append("/Im").append(i).append(' ').append(objects.size() + 1).append(" 0 R ");
                objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8", rgb(image)));
            }
            objects.add(stream("<<", page.content.toString().getBytes(StandardCharsets.ISO_8859_1)));
            objects.set(pageNumber - 1, ascii("<< /Type /Page /MediaBox [0 0 " + page.width + " " + page.height + "] /Parent 2 0 R"
                    + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> /XObject << " + images + ">> >> /Contents " + objects.size() + " 0 R >>"));
            kids.append(pageNumber).append(" 0 R ");
        }
        objects.set(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.set(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        file.write(ascii("%PDF-1.4\n"));
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(file.size());
            file.write(ascii((i + 1) + " 0 obj\n"));
            file.write(objects.get(i));
            file.write(ascii("\nendobj\n"));
        }
        int xref = file.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        file.write(ascii(table.toString()));
        out.write(file.toByteArray());
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    /** The real close clears the document handle. */
    private boolean closed() {
        return (long) ReflectionHelpers.getField(real, "mNativeDocument") == 0L;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] stream(String dictionary, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii(dictionary + " /Length " + data.length + " >>\nstream\n"));
        out.write(data);
        out.write(ascii("\nendstream"));
        return out.toByteArray();
    }

    private static byte[] rgb(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        byte[] data = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            data[3 * i] = (byte) (pixels[i] >> 16);
            data[3 * i + 1] = (byte) (pixels[i] >> 8);
            data[3 * i + 2] = (byte) pixels[i];
        }
        return data;
    }

    /** A page's canvas: the drawing calls become PDF operators, y measured from the top like Android's. */
    static final class PageCanvas extends Canvas {
        /**
         * Only the overridden draw calls reach the page; other draw methods and any translate,
         * scale or clip leave the output unchanged, unlike Android.
         */
        private static final Charset WIN_ANSI = Charset.forName("windows-1252");
        final int width, height;
        final StringBuilder content = new StringBuilder();
        final ArrayList<Bitmap> images = new ArrayList<>();

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        private String color(Paint paint, String operator) {
            int c = paint.getColor();
            // Alpha is dropped, so translucent colors come out opaque.
            return String.format(Locale.ROOT, "%.3f %.3f %.3f %s ", ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, operator);
        }

        private String xy(float x, float y) {
            return String.format(Locale.ROOT, "%.2f %.2f ", x, height - y);
        }

        private void shape(String path, Paint paint) {
            boolean stroke = paint.getStyle() == Paint.Style.STROKE;
            content.append(color(paint, stroke ? "RG" : "rg"))
                    .append(String.format(Locale.ROOT, "%.2f w ", Math.max(0.1f, paint.getStrokeWidth())))
                    .append(path).append(stroke ? "S\n" : "f\n");
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            content.append(color(paint, "RG")).append(String.format(Locale.ROOT, "%.2f w ", Math.max(0.1f, paint.getStrokeWidth())))
                    .append(xy(startX, startY)).append("m ").append(xy(stopX, stopY)).append("l S\n");
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            shape(xy(left, bottom) + String.format(Locale.ROOT, "%.2f %.2f re ", right - left, bottom - top), paint);
        }

        @Override
        public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
            // Corners stay square here; Android rounds them by rx and ry.
            drawRect(left, top, right, bottom, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // approximate gives (fraction, x, y) triples along the path; a jump in x or y to the
            // start of a new contour shows as a fraction that does not grow.
            float[] points = path.approximate(0.5f);
            StringBuilder line = new StringBuilder();
            float lastFraction = -1f;
            for (int i = 0; i + 2 < points.length; i += 3) {
                line.append(xy(points[i + 1], points[i + 2])).append(points[i] > lastFraction && i > 0 ? "l " : "m ");
                lastFraction = points[i];
            }
            // A path drawn with fill style gets only its outline here, unlike Android.
            content.append(color(paint, "RG")).append(String.format(Locale.ROOT, "%.2f w ", Math.max(0.1f, paint.getStrokeWidth())))
                    .append(line).append("S\n");
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // src and the paint are ignored, so the whole bitmap fills dst, where Android draws
            // only the src part.
            content.append(String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n",
                    dst.width(), dst.height(), dst.left, height - dst.bottom, images.size()));
            images.add(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            boolean bold = paint.getTypeface() != null && paint.getTypeface().isBold();
            StringBuilder escaped = new StringBuilder();
            for (char c : text.toCharArray()) {
                String one = String.valueOf(c);
                // Characters outside Windows-1252 print as "?".
                one = WIN_ANSI.newEncoder().canEncode(c) ? new String(one.getBytes(WIN_ANSI), StandardCharsets.ISO_8859_1) : "?";
                if (one.equals("(") || one.equals(")") || one.equals("\\")) escaped.append('\\');
                escaped.append(one);
            }
            content.append("BT ").append(color(paint, "rg")).append(bold ? "/F2 " : "/F1 ")
                    .append(String.format(Locale.ROOT, "%.2f Tf ", paint.getTextSize())).append(xy(x, y)).append("Td (")
                    .append(escaped).append(") Tj ET\n");
        }
    }
}
