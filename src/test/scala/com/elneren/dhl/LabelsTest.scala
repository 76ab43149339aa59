/*
 * Checks the PDF output of address labels and customs labels. Orders are built from order-file
 * text against a five-unit catalog, and each job writes into memory. The page text is then read
 * back and searched for expected lines.
 */
package com.elneren.dhl

import java.io.ByteArrayOutputStream

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.pj.bean.Order
import com.pj.model.ProductQuery
import example.ShippingHost
import org.junit.Assert._
import org.junit.Test

class LabelsTest {
  import QuoteTest.order

  private val catalog = new ProductQuery(Seq(
    "1,Mug,1000,0.4 KG,true,,",
    "2,Skillet,4000,2 LB,true,,",
    "3,Gift Card,2500,,false,,",
    "4,Poster,600,0.1 KG,true,,",
    "5,Pen,100,0.1 KG,true,,"))
  /**
   * JUnit makes a new instance for each test method, so each test gets its own context.
   */
  private val ctx = ShippingHost.start(catalog)
  private val us = "firstName=Jane\nlastName=Miller\naddressLine1=12 Main Street\ncity=Springfield\nregion.code=IL\n" +
    "postalCode=62704\ncountry.code=US\ncountry.name=United States\n"

  /** The text of each page that job wrote. */
  private def pages(job: ByteArrayOutputStream => Unit): Seq[String] = {
    val out = new ByteArrayOutputStream
    job(out)
    // The reader parses the bytes the job wrote, and its pages are numbered from 1.
    val reader = new PdfReader(out.toByteArray)
    (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage)
  }

  /**
   * Each string is parsed like an order file, with items priced from this catalog rather than
   * QuoteTest's default.
   */
  private def orders(files: String*): java.util.List[Order] = java.util.Arrays.asList(files.map(order(_, catalog)): _*)

  @Test def addressLabelsTwoToAPage(): Unit = {
    // head is the plug-in with the lowest id, since plugins sorts by id; the underscore is the
    // stream that pages supplies.
    val labels = pages(ShippingHost.plugins(ctx).head.labels(orders(
      us + "items=1:1\npackage.id=1",
      "firstName={Order}\nlastName=Hughes\ndiscrete=false\naddressText=21 Baker Street, London\npostalCode=NW1 6XE\n" +
        "country.code=GB\ncountry.name=United Kingdom\nitems=1:1\npackage.id=2",
      us.replace("Jane", "Inactive") + "items=1:1\nactive=false",
      us.replace("Jane", "Unpacked") + "items=1:1\npackage.active=false",
      us.replace("Jane", "Printed") + "items=1:1\npackage.labelPrinted=true"), _))
    // Only the first, second and last orders are expected on labels: three at two a page make two
    // pages.
    assertEquals(2, labels.size)
    assertEquals(2, "Elneren Shop".r.findAllIn(labels(0)).size)
    for (line <- Seq("Jane Miller", "12 Main Street", "Springfield, IL 62704", "United States", "21 Baker Street, London", "United Kingdom"))
      assertTrue(line, labels(0).contains(line))
    // The non-discrete address prints its addressText, and its firstName value must not appear.
    assertFalse(labels(0).contains("{Order}"))
    assertTrue(labels(1).contains("Printed Miller"))
    assertFalse(labels.mkString.contains("Inactive") || labels.mkString.contains("Unpacked"))
  }

  private def customs(items: String, printAll: Boolean = true, more: Seq[String] = Nil): String =
    pages(ctx.getBean(classOf[PdfCreator]).writeDhlCustomsLabels(orders((us + "items=" + items) +: more: _*), _, printAll)).mkString

  @Test def customsListsFourItemsByValue(): Unit = {
    val text = customs("1:1,2:1,3:1,4:1")
    // Lines must follow falling item totals: Skillet 4000, Gift Card 2500, Mug 1000, Poster 600.
    val lines = Seq("1 - Skillet", "1 - Gift Card", "1 - Mug", "1 - Poster").map(text.indexOf)
    assertTrue(text, lines.forall(_ >= 0) && lines == lines.sorted)
    // 2 LB is 0.9 KG, a unit without weight counts 0.2 KG; values are the item totals / 200
    for (value <- Seq("Value (USD)", "0.9 20", "0.2 12", "0.4 5", "0.1 3", "1.6", "40")) assertTrue(value, text.contains(value))
    assertFalse(text.contains("AGGREGATE"))
  }

  @Test def customsAggregatesFromTheFifthItem(): Unit = {
    val text = customs("1:1,2:1,3:1,4:1,5:3")
    // Poster (1) and Pen (3) merge into one line of quantity 4, weight 0.1 + 3 × 0.1 = 0.4,
    // printed value 4.
    assertTrue(text, text.contains("1 - Mug") && text.contains("4 - AGGREGATE ITEMS 0.4 4"))
    assertFalse(text.contains("Poster") || text.contains("Pen"))
  }

  @Test def customsSkipsPrintedPackagesUnlessPrintAll(): Unit = {
    val printed = Seq(us + "items=1:1\npackage.labelPrinted=true")
    // The extra order's package is already printed, so without printAll only the first order gets
    // a declaration.
    assertEquals(1, "CUSTOMS DECLARATION".r.findAllIn(customs("1:1", printAll = false, printed)).size)
    assertEquals(2, "CUSTOMS DECLARATION".r.findAllIn(customs("1:1", printAll = true, printed)).size)
  }
}
