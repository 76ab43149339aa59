/*
 * Renders shipping labels and customs declaration labels as Letter-size PDFs for the active
 * packages of a list of orders. The constructor loads the return address properties and a
 * signature image from the configuration directory and builds the fonts, which every render then
 * reuses. Each label type has a stream form and a document form: the stream form opens a document,
 * delegates and closes it, and the document form only adds pages to a document the caller has
 * already opened. Both renderers skip inactive orders and packages and print a package only when
 * printAll is set or its label is not yet printed. Both place two labels per page and share small
 * cell and address builders.
 */
package com.elneren.dhl;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.elneren.Config;
import com.pj.bean.Address;
import com.pj.bean.Money;
import com.pj.bean.Order;
import com.pj.bean.OrderItem;
import com.pj.bean.Product;
import com.pj.bean.Weight;
import com.pj.bean.Weight.WeightUnit;
import com.pj.common.PropertyLoader;
import com.pj.model.ProductQuery;
import com.pj.service.DomainService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class PdfCreator {

    private static final Log log = LogFactory.getLog(PdfCreator.class);

    /**
     * Shared formatter for the date printed beside the signature: abbreviated month name, unpadded
     * day and four-digit year, in the default locale.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    /**
     * Sender signature, loaded once in the constructor and scaled to fit a 108 by 20 point box;
     * the same Image object is placed in every customs label.
     */
    private Image signature;

    /**
     * Helvetica fonts at the sizes in their names, built once in the constructor and shared by
     * every label instead of being created per cell.
     */
    private Font font6;
    private Font font7;
    private Font font8;
    private Font font12;
    private Font font16;

    /**
     * Bold Helvetica variants, built the same way.
     */
    private Font boldFont8;
    private Font boldFont10;
    private Font boldFont14;
    private Font boldFont20;

    /**
     * Finds the product behind each order item's unit, which supplies its weight and display name
     * on customs labels.
     */
    @Autowired
    private ProductQuery productQuery;
    /**
     * Converts item weights to kilograms for the customs contents lines and totals.
     */
    @Autowired
    private DomainService domainService;
    
    /**
     * Holds the return address lines read by getReturnAddressCell; the constructor loads it, so it
     * is set before any label is drawn.
     */
    private Properties props;

    private ByteArrayOutputStream getBaosByClassPathResource(String name) throws IOException {
        ClassPathResource resource = new ClassPathResource(name);
        BufferedInputStream bin = new BufferedInputStream(resource.getInputStream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int readBytes = bin.read(buf, 0, buf.length);
        while (readBytes != -1) {
            baos.write(buf, 0, readBytes);
            readBytes = bin.read(buf, 0, buf.length);
        }

        return baos;
    }

    /**
     * All resources load eagerly. Both files sit in the directory named by the system property
     * com.elneren.configuration.dir, and any failure to read them or to decode the image is
     * rethrown unchecked, so the component cannot be constructed without them.
     */
    public PdfCreator() {
        try {
            props = PropertyLoader.getProperties( String.format("%s/max.properties", System.getProperty("com.elneren.configuration.dir")));
        	String sigFilename = String.format("%s/sig.jpg", System.getProperty("com.elneren.configuration.dir"));
        	InputStream sig = new FileInputStream(sigFilename);
            byte[] bytes = IOUtils.toByteArray(sig);
            sig.close();
            signature = Image.getInstance(bytes);
            // scaleToFit keeps the aspect ratio: a 540 by 100 image becomes 108 by 20 points,
            // while a 216 by 100 image is limited by its height and becomes about 43 by 20.
            signature.scaleToFit(108, 20);
            font6      = new Font(Font.HELVETICA, 6f);
            font7      = new Font(Font.HELVETICA, 7f);
            font8      = new Font(Font.HELVETICA, 8f);
            font12     = new Font(Font.HELVETICA, 12f);
            font16     = new Font(Font.HELVETICA, 16f);
            boldFont8  = new Font(Font.HELVETICA, 8f, Font.BOLD);
            boldFont10 = new Font(Font.HELVETICA, 10f,  Font.BOLD);
            boldFont14 = new Font(Font.HELVETICA, 14f, Font.BOLD);
            boldFont20 = new Font(Font.HELVETICA, 20f, Font.BOLD);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a Letter page with left, right, top and bottom margins of 14, 12, 36 and 36 points,
     * writes the labels and closes the document in finally, so the PDF is finished even after a
     * failure. DocumentException is rethrown unchecked.
     */
    public void writeDhlLabels(List<Order> orders, OutputStream out, boolean printAll) {
        Document doc = null;
        try {
        	doc = new Document(PageSize.LETTER, 14, 12, 36, 36);
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.open();
            writeDhlLabels(doc, writer, orders, printAll);
            // With no label written, a blank page keeps the closed document valid.
            if (writer.getCurrentPageNumber() == 1) {
                writer.setPageEmpty(false);
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
    }

    /**
     * Expects doc to be open and bound to writer and never closes it, so callers can add these
     * labels to a larger PDF. Labels alternate between the top and bottom half of a page. newPage
     * is false for the first label on a page, which gets 72 points of space after it, and true for
     * the second, which is followed by a page break. Five eligible packages fill two pages and
     * leave one label alone on a third.
     */
    public void writeDhlLabels(Document doc, PdfWriter writer, List<Order> orders, boolean printAll) {
        try {
            boolean newPage = false;
            for (Order order : orders) {
                if (!order.isActive()) {
                    continue;
                }
                for (com.pj.bean.Package pack : order.getPackages()) {
                    if (!pack.isActive()) {
                        continue;
                    }
                    if (printAll || !pack.isLabelPrinted()) {
                        // Every package of an order is labelled with the order's single shipping
                        // address.
                        Address address = order.getShippingAddress();
                        // The barcode starts with the package id zero-padded to 18 digits, so id
                        // 42 gives sixteen zeros followed by 42; ids longer than 18 digits are
                        // neither padded nor cut.
                        String code = String.format("%018d", pack.getId());
                        // Only the postal code's digits count, since the barcode holds digits
                        // alone: "H3B 1A7" gives "317". Fewer than five are left-padded with
                        // zeros, so "123" becomes "00123"; more keep only their first five.
                        StringBuilder postalCode = new StringBuilder(address.getPostalCode().replaceAll("\\D", ""));
                        while (postalCode.length() < 5) {
                            postalCode.insert(0, 0);
                        }
                        // Adding the five postal digits makes 23 digits, and the check digit
                        // enabled below brings the count to 24, an even number, as Interleaved 2
                        // of 5 encodes digits in pairs. For id 42 and postal code 90210-1234, the
                        // code is the 18 padded id digits followed by 90210.
                        code += postalCode.substring(0, 5);
                        // Three columns of 20, 25 and 55 percent, filled row by row in call order.
                        // Row one puts the return address in the middle column, row two puts the
                        // shipping address in the right column and row three puts the barcode in
                        // the right column; every other cell is a borderless blank.
                        PdfPTable table = new PdfPTable(new float[]{0.2f, 0.25f, 0.55f});
                        table.setWidthPercentage(100);
                        table.addCell(getCell(false));
                        PdfPCell cell = getReturnAddressCell(font12, 14);
                        // A fixed height keeps each label the same size however many address lines
                        // it has, which keeps the two-per-page layout stable.
                        cell.setFixedHeight(124);
                        table.addCell(cell);
                        table.addCell(getCell(false));
                        table.addCell(getCell(false));
                        table.addCell(getCell(false));
                        cell = getAddressCell(address, font12, 14);
                        cell.setFixedHeight(124);
                        table.addCell(cell);
                        table.addCell(getCell(false));
                        table.addCell(getCell(false));
                        BarcodeInter25 barcode = new BarcodeInter25();
                        barcode.setGenerateChecksum(true);
                        barcode.setCode(code);
                        // The barcode image is built against the writer's direct content, which is
                        // why this method needs the writer as well as the document.
                        PdfContentByte cb = writer.getDirectContent();
                        // Null bar and text colours leave the barcode in its default colours.
                        Image image = barcode.createImageWithBarcode(cb, null, null);
                        cell = new PdfPCell();
                        cell.setBorder(PdfPCell.NO_BORDER);
                        cell.setFixedHeight(72);
                        // Wrapping the image in a Chunk with zero offsets places it inline at its
                        // natural size inside the 72 point cell.
                        cell.addElement(new Phrase(new Chunk(image, 0, 0)));
                        table.addCell(cell);

                        if (newPage) {
                            doc.add(table);
                            doc.newPage();
                        } else {
                            table.setSpacingAfter(72f);
                            doc.add(table);
                        }
                        // The toggle changes only when a label is actually written, so skipped
                        // packages do not shift the pairing.
                        newPage = !newPage;
                    }
                }
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Return address lines come from the properties file loaded in the constructor, using the keys
     * com.elneren.ship.name, com.elneren.ship.address.1 and com.elneren.ship.address.2.
     */
    private PdfPCell getReturnAddressCell(Font font, float leading) {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.addElement(getAddressParagraph(props.getProperty("com.elneren.ship.name"), font, leading));
        cell.addElement(getAddressParagraph(props.getProperty("com.elneren.ship.address.1"), font, leading));
        cell.addElement(getAddressParagraph(props.getProperty("com.elneren.ship.address.2"), font, leading));
        return cell;
    }

    /**
     * An empty cell whose only role is its fixed height, spanning colspan columns; the customs
     * label uses it to push its content down 18 points.
     */
    private PdfPCell getVerticalSpacerCell(float height, int colspan) {
        PdfPCell cell = new PdfPCell(new Phrase("", font7));
        cell.setBorderWidth(0);
        cell.setFixedHeight(height);
        cell.setColspan(colspan);
        return cell;
    }

    /**
     * Same lifecycle as writeDhlLabels, but with margins of 24, 24, 9 and 9 points: 792 points of
     * Letter height minus 9 and 9 leaves 774, exactly two 387 point customs labels.
     */
    public void writeDhlCustomsLabels(List<Order> orders, OutputStream out, boolean printAll) {
        Document doc = null;
        try {
            doc = new Document(PageSize.LETTER, 24, 24, 9, 9);
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.open();
            writeDhlCustomsLabels(doc, writer, orders, printAll);
            // With no label written, a blank page keeps the closed document valid.
            if (writer.getCurrentPageNumber() == 1) {
                writer.setPageEmpty(false);
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
    }

    /**
     * Like writeDhlLabels, this needs an open document and leaves it open. Each label becomes one
     * cell of the single-column layoutTable. When the second cell of a pair is added, the table is
     * written, a page break follows and a fresh table starts. A label left unpaired at the end is
     * flushed after the loops.
     */
    public void writeDhlCustomsLabels(Document doc, PdfWriter writer, List<Order> orders, boolean printAll) {
        try {
            boolean newPage = false;

            PdfPTable layoutTable = new PdfPTable(1);
            for (Order order : orders) {
                if (!order.isActive()) {
                    continue;
                }
                for (com.pj.bean.Package pack : order.getPackages()) {
                    if (!pack.isActive()) {
                        continue;
                    }
                    if (printAll || !pack.isLabelPrinted()) {
                        Address address = order.getShippingAddress();
                        PdfPTable table = null;
                        PdfPCell cell = null;
                        Phrase phrase = null;
                        Chunk chunk = null;
                        // Outer label grid: a narrow 10 percent caption column beside a 90 percent
                        // content column, below an 18 point spacer that spans both.
                        PdfPTable topTable = new PdfPTable(new float[]{0.1f, 0.9f});
                        topTable.setWidthPercentage(100);
                        topTable.addCell(getVerticalSpacerCell(18, 2));
                        topTable.addCell(getCell(false, "FROM:", font8));
                        
                        // The return address and the barcode sit side by side in two equal
                        // columns, nested in the content cell after FROM:.
                        PdfPTable raTable = new PdfPTable(2);
                        raTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell = getReturnAddressCell(font8, 10);
                        raTable.addCell(cell);
                        
                        
                        // This barcode is the package id alone, padded to 8 digits with no check
                        // digit, so an id of up to 8 digits gives an even-length code; id 1234
                        // becomes 00001234.
                        String code = String.format("%08d", pack.getId());
                        BarcodeInter25 barcode = new BarcodeInter25();
                        barcode.setGenerateChecksum(false);
                        barcode.setCode(code);
                        PdfContentByte cb = writer.getDirectContent();
                        Image image = barcode.createImageWithBarcode(cb, null, null);
                        cell = getCell(false);
                        // The -20 vertical offset moves the barcode image down relative to the
                        // text baseline of its line.
                        cell.addElement(new Phrase(new Chunk(image, 0, -20)));
                        raTable.addCell(cell);
                        
                        cell = getCell(false);
                        cell.addElement(raTable);
                        topTable.addCell(cell);
                        cell = getCell(false, "SHIP TO:", font8);
                        cell.setPaddingTop(10);
                        topTable.addCell(cell);
                        cell = getAddressCell(address, font16, 16);
                        cell.setPaddingTop(10);
                        topTable.addCell(cell);

                        // The customs declaration block is a single-column table locked to 298
                        // points wide, built as a stack of nested row tables added in order from
                        // header to signature.
                        PdfPTable cTable = new PdfPTable(1);
                        cTable.setLockedWidth(true);
                        cTable.setTotalWidth(298f);

                        table = new PdfPTable(new float[]{0.45f, 0.25f, 0.3f});
                        cell = getCell(false);
                        cell.setPadding(0);
                        cell.addElement(new Phrase(8, "CUSTOMS DECLARATION", font8));
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.setPadding(0);
                        cell.setPhrase(new Phrase("May be opened officially", font6));
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.setPadding(0);
                        cell.addElement(new Phrase(8, "DP", font8));
                        table.addCell(cell);
                        cTable.addCell(table);

                        table = new PdfPTable(new float[]{0.45f, 0.55f});
                        cell = getCell(false);
                        phrase = new Phrase("Postal administration", font6);
                        cell.addElement(phrase);
                        cell.setPadding(0);
                        cell.setFixedHeight(24);
                        table.addCell(cell);
                        cell = getCell(false, "Important! See instructions on the back", font6);
                        cell.setPadding(0);
                        table.addCell(cell);
                        cell = getCell(true);
                        table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.setPadding(0);
                        cell.addElement(table);
                        cTable.addCell(cell);

                        // Four columns pair a 3 percent check box with its caption: Gift and
                        // Commercial sample on the first row, Documents and Other on the second.
                        // Only the Other box is marked with X, and its text underlines
                        // Merchandise.
                        table = new PdfPTable(new float[]{0.03f, 0.32f, 0.03f, 0.62f});
                        cell = getCell(true);
                        cell.setPadding(0);
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.addElement(new Phrase("Gift", font6));
                        cell.setPadding(0);
                        cell.setPaddingLeft(4);
                        cell.setPaddingBottom(2);
                        table.addCell(cell);
                        cell = getCell(true);
                        cell.setPadding(0);
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.addElement(new Phrase("Commercial sample", font6));
                        cell.setPadding(0);
                        cell.setPaddingLeft(4);
                        cell.setPaddingBottom(2);
                        table.addCell(cell);
                        cell = getCell(true);
                        cell.setPadding(0);
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.addElement(new Phrase("Documents", font6));
                        cell.setPadding(0);
                        cell.setPaddingLeft(4);
                        cell.setPaddingBottom(2);
                        table.addCell(cell);

                        cell = getCell(true);
                        cell.addElement(new Phrase("X", font7));
                        cell.setPadding(1);
                        table.addCell(cell);
                        cell = getCell(false);
                        cell.setPadding(0);
                        cell.setPaddingLeft(4);
                        cell.setPaddingBottom(2);
                        cell.setPaddingTop(4);
                        phrase = new Phrase("Other: ", font6);
                        chunk = new Chunk(" Merchandise ", font6);
                        // The underline is 0.4 points thick and sits 1.5 points below the
                        // baseline.
                        chunk.setUnderline(0.4f, -1.5f);
                        phrase.add(chunk);
                        cell.setPhrase(phrase);
                        table.addCell(cell);
                        cTable.addCell(table);

                        table = new PdfPTable(new float[]{0.55f, 0.25f, 0.2f});
                        table.addCell(getCell(true, "Quantity and detailed description of contents (1)", font6));
                        table.addCell(getCell(true, "Weight (KG) (2)", font6));
                        table.addCell(getCell(true, "Value (" + Config.currency() + ") (3)", font6));

                        // tot sums declared values and totWeight sums kilogram weights over every
                        // item in the package, whether listed or aggregated, for the totals row.
                        int tot = 0;
                        Weight totWeight = new Weight(0, WeightUnit.KG);
                        // The items are copied before sorting, so the package's own item
                        // collection keeps its order.
                        List<OrderItem> orderItems = new ArrayList<>(pack.getOrderItems());
                        // Sorts by item total, highest first, so the most valuable items get their
                        // own lines; the comparator's equals compares identity only.
                        Collections.sort(orderItems, new Comparator<OrderItem>() {
                            @Override
                            public int compare(OrderItem oi1, OrderItem oi2) {
                                return oi2.total().getAmount() - oi1.total().getAmount();
                            }

                            @Override
                            public boolean equals(Object o) {
                                return o == this;
                            }
                        });
                        Iterator<OrderItem> iterator = orderItems.iterator();
                        // Lists items one per line: up to three when the package has any count but
                        // four, and all four when it has exactly four. With six items, the three
                        // highest totals are listed and the loop stops, leaving three for the
                        // aggregate line below. With two items, both are listed and the iterator
                        // ends.
                        for (int i = 0; iterator.hasNext() && (i < 3 || pack.getOrderItems().size() == 4); i++) {
                            OrderItem oi = iterator.next();
                            Product product = productQuery.findProductByUnit(oi.getUnit().getId());
                            Weight unitWeight = product.unit(oi.getUnit().getId()).getWeight();
                            // The weight falls back to 0.2 kg per order item when the product unit
                            // has no weight. Otherwise the product's unit weight is copied onto
                            // the item's unit, which changes that unit object, so oi.weight() can
                            // work from it; the result is then converted to kilograms.
                            Weight w = new Weight(0.2, WeightUnit.KG);
                            if (unitWeight != null) {
                                oi.getUnit().setWeight(unitWeight);
                                w = oi.weight();
                                w = domainService.convertWeight(w, WeightUnit.KG);
                            }
                            totWeight = totWeight.add(w);
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            String name = product.displayName(oi.getUnit().getId());
                            // A 40 character display name keeps only its first 32 characters.
                            if (name.length() > 32) {
                                name = name.substring(0, 32);
                            }
                            cell.setPhrase(new Phrase(oi.totalQuantity() + " - " + name, font6));
                            table.addCell(cell);
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            // Weights print with one decimal, so 1.234 kg shows as 1.2.
                            cell.setPhrase(new Phrase(String.format("%.1f", w.getAmount()), font6));
                            table.addCell(cell);
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            // Declared value: item total divided by 200, at least 1
                            int subtot = oi.total().getAmount() / 200;
                            // Integer division truncates: a total of 1999 declares 9, and any
                            // total under 200 declares the minimum of 1.
                            if (subtot < 1) {
                                subtot = 1;
                            }
                            cell.setPhrase(new Phrase(String.valueOf(subtot), font6));
                            table.addCell(cell);
                            tot += subtot;
                        }

                        // Only a package with more than four items has anything left here, since a
                        // four-item package is fully listed above. The leftovers are summed into
                        // one AGGREGATE ITEMS line using the same weight fallback and value rule
                        // per item. Items declaring 5, 1 and 3 show 9 on that line, and each also
                        // adds to tot.
                        if (pack.getOrderItems().size() > 4) {
                            Weight lastLineWeight = new Weight(0, WeightUnit.KG);
                            int lastLineTot = 0;
                            int lastLineQty = 0;
                            while (iterator.hasNext()) {
                                OrderItem oi = iterator.next();
                                Product product = productQuery.findProductByUnit(oi.getUnit().getId());
                                Weight unitWeight = product.unit(oi.getUnit().getId()).getWeight();
                                Weight w = new Weight(0.2, WeightUnit.KG);
                                if (unitWeight != null) {
                                    oi.getUnit().setWeight(unitWeight);
                                    w = oi.weight();
                                    w = domainService.convertWeight(w, WeightUnit.KG);
                                }
                                lastLineWeight = lastLineWeight.add(w);
                                totWeight = totWeight.add(w);
                                int subtot = oi.total().getAmount() / 200;
                                if (subtot < 1) {
                                    subtot = 1;
                                }
                                tot += subtot;
                                lastLineTot += subtot;
                                lastLineQty += oi.totalQuantity();
                            }
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            cell.setPhrase(new Phrase(lastLineQty + " - AGGREGATE ITEMS", font6));
                            table.addCell(cell);
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            cell.setPhrase(new Phrase(String.format("%.1f", lastLineWeight.getAmount()), font6));
                            table.addCell(cell);
                            cell = new PdfPCell();
                            cell.setBorderWidthTop(0);
                            cell.setBorderWidthBottom(0);
                            cell.setPhrase(new Phrase(String.valueOf(lastLineTot), font6));
                            table.addCell(cell);
                        }

                        // Footer row: the first cell prints the commercial-items note with USA as
                        // the country of origin on every label, and the other two print the
                        // package's total weight and value computed above.
                        cell = getCell(true);
                        phrase = new Phrase();
                        chunk = new Chunk("For commercial items only", font6);
                        // setSkew(0, 10) slants the text by 10 degrees, giving an italic look from
                        // the regular font.
                        chunk.setSkew(0, 10);
                        phrase.add(chunk);
                        phrase.add(Chunk.NEWLINE);
                        phrase.add(new Chunk("If known, HS tariff number (4) and country of origin of goods (5)", font6));
                        phrase.add(Chunk.NEWLINE);
                        phrase.add(new Chunk("USA", font6));
                        cell.setPhrase(phrase);
                        table.addCell(cell);
                        cell = getCell(true);
                        phrase = new Phrase();
                        phrase.add(new Chunk("Total weight (KG) (6)", font6));
                        phrase.add(Chunk.NEWLINE);
                        phrase.add(new Chunk(String.format("%.1f", totWeight.getAmount()), font6));
                        cell.setPhrase(phrase);
                        table.addCell(cell);
                        cell = getCell(true);
                        phrase = new Phrase();
                        phrase.add(new Chunk("Total value (" + Config.currency() + ") (7)", font6));
                        phrase.add(Chunk.NEWLINE);
                        phrase.add(new Chunk(String.valueOf(tot), font6));
                        cell.setPhrase(phrase);
                        table.addCell(cell);
                        cTable.addCell(table);

                        // Signature row: the certification text fills half the width, then the
                        // signature image and the print date sit in quarter columns, both aligned
                        // to the bottom.
                        table = new PdfPTable(new float[]{0.5f, 0.25f, 0.25f});
                        cell = getCell(false);
                        phrase = new Phrase("I the undersigned, whose name and address are given on the item, certify that the particulars given in the declaration are correct and that this item does not contain any dangerous article or articles prohibited by legislation or by postal or customs regulations", font6);
                        phrase.add(Chunk.NEWLINE);
                        phrase.add(new Chunk("Date and sender's signature (B)", font6));
                        cell.setPhrase(phrase);
                        table.addCell(cell);
                        cell = new PdfPCell(signature);
                        cell.setBorderWidth(0);
                        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                        table.addCell(cell);
                        cell = new PdfPCell();
                        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                        // The date is stamped at print time. The static SimpleDateFormat is not
                        // thread-safe, so each call formats with its own copy.
                        cell.addElement(new Paragraph(((DateFormat) dateFormat.clone()).format(new Date()), font6));
                        cell.setBorderWidth(0);
                        table.addCell(cell);

                        cTable.addCell(table);

                        // A blank caption cell keeps the declaration in the content column.
                        topTable.addCell(getCell(false));
                        cell = getCell(false);
                        cTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                        cell.addElement(cTable);
                        cell.setPaddingTop(10);
                        topTable.addCell(cell);

                        // Each label is a 387 point cell; with the 9 point margins, two of them
                        // fill the Letter page.
                        cell = getCell(false);
                        cell.setFixedHeight(387);
                        cell.setPaddingTop(9);
                        cell.addElement(topTable);
                        layoutTable.addCell(cell);
                        // Same toggle as writeDhlLabels, but the table is held back until it has
                        // two labels, so the first label is written only when its partner or the
                        // end of the loops arrives.
                        if (newPage) {
                            doc.add(layoutTable);
                            doc.newPage();
                            layoutTable = new PdfPTable(1);
                        }
                        newPage = !newPage;
                    }
                }
            }
            // When newPage is true here, one label still waits in layoutTable and is written alone
            // on the last page; with an even count, nothing is pending.
            if (newPage) {
                doc.add(layoutTable);
                doc.newPage();
            }
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Zero spacing with an explicit leading puts each address line exactly leading points below
     * the previous one, for example 14 points for 12 point text on the shipping label.
     */
    private Paragraph getAddressParagraph(String text, Font font, float leading) {
        Paragraph p = new Paragraph(text, font);
        p.setSpacingAfter(0);
        p.setSpacingBefore(0);
        p.setLeading(leading);
        return p;
    }
    
    /**
     * Builds a borderless address cell that ends with the country name in both layouts.
     */
    private PdfPCell getAddressCell(Address address, Font font, float leading) {
        PdfPCell cell = getCell(false);
        // A discrete address has separate fields: name, line one and an optional line two, then
        // city, region and postal code on one line.
        if (address.isDiscrete()) {
            cell.addElement(getAddressParagraph(address.getFirstName() + " " + address.getLastName(), font, leading));
            cell.addElement(getAddressParagraph(address.getAddressLine1(), font, leading));
            if (address.getAddressLine2() != null) {
                cell.addElement(getAddressParagraph(address.getAddressLine2(), font, leading));
            }
            // The region uses the region's abbreviation first, then the free-text region name, and
            // stays empty if neither is set. The empty case leaves the city, a comma, two spaces
            // and then the postal code.
            String region = "";
            if (address.getRegion() != null && address.getRegion().getAbbreviation() != null) {
                region = address.getRegion().getAbbreviation();
            } else if (address.getRegionName() != null) {
                region = address.getRegionName();
            }
            cell.addElement(getAddressParagraph(address.getCity() + ", " + region + " " + address.getPostalCode(), font, leading));
        } else {
            // Otherwise the address is one block of text, and the name line is left out when
            // either name part is the literal {Order}.
            if (!address.getFirstName().equals("{Order}") && !address.getLastName().equals("{Order}")) {
                cell.addElement(getAddressParagraph(address.getFirstName() + " " + address.getLastName(), font, leading));
            }
            cell.addElement(getAddressParagraph(address.getAddressText(), font, leading));
        }
        cell.addElement(getAddressParagraph(address.getCountry().getName(), font, leading));
        return cell;
    }

    private PdfPCell getCell(boolean border, String text, Font font, int alignment) {
        PdfPCell cell = getCell(border);
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(alignment);
        cell.addElement(p);
        return cell;
    }

    /**
     * Returns a cell with or without a border, holding one paragraph of text in the given font.
     */
    private PdfPCell getCell(boolean border, String text, Font font) {
        PdfPCell cell = getCell(border);
        cell.addElement(new Paragraph(text, font));
        return cell;
    }

    /**
     * Base cell builder: a PdfPCell draws a border by default, so only border false changes it, by
     * setting every border width to 0.
     */
    private PdfPCell getCell(boolean border) {
        PdfPCell cell = new PdfPCell();
        if (!border) {
            cell.setBorderWidth(0);
        }
        return cell;
    }

    private String format(Money m) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(m.getCurrency());
        return format.format(m.getAmount());
    }
}
