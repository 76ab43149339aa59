// The shop's part, as a short example (a stand-in: the shop that loads the plug-ins can't be had here).
// It builds the Spring context as the shop would and calls the plug-ins' jobs:
//   quote CATALOG ORDER    prints each shipping plug-in's price for the order, or that it does not ship there
//   labels CATALOG OUT_DIR ORDER...
//                          writes each plug-in's address labels to OUT_DIR/<plug-in id>.pdf and the
//                          customs labels to OUT_DIR/customs.pdf
//   serve PORT             serves the plug-ins' pages on localhost until stopped
package example

import java.io.{File, FileOutputStream, OutputStream}
import java.net.InetSocketAddress
import java.util.Properties

import com.elneren.Config
import com.elneren.dhl.PdfCreator
import com.pj.bean._
import com.pj.common.PropertyLoader
import com.pj.model.ProductQuery
import com.pj.plugin.ShippingPluginAdapter
import com.pj.service.DomainService
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.springframework.beans.factory.support.BeanDefinitionBuilder
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner
import org.springframework.context.support.GenericApplicationContext
import org.springframework.web.context.support.GenericWebApplicationContext
import org.springframework.web.servlet.DispatcherServlet
import org.springframework.web.servlet.view.freemarker.{FreeMarkerConfigurer, FreeMarkerViewResolver}

import scala.collection.JavaConverters._
import scala.io.Source

object ShippingHost {

  /** Registers the shop's beans and scans the plug-ins into ctx, which the caller refreshes. */
  def context[C <: GenericApplicationContext](ctx: C, catalog: ProductQuery): C = {
    ctx.getBeanFactory.registerSingleton("productQuery", catalog)
    ctx.getBeanFactory.registerSingleton("domainService", new DomainService)
    new ClassPathBeanDefinitionScanner(ctx).scan("com.elneren.dhl")
    ctx
  }

  def start(catalog: ProductQuery): GenericApplicationContext = {
    val ctx = context(new GenericApplicationContext, catalog)
    ctx.refresh()
    ctx
  }

  /** Serves the same context through Spring MVC, with FreeMarker views from the class path, on localhost. */
  def serve(port: Int): Server = {
    val ctx = context(new GenericWebApplicationContext, new ProductQuery(Nil))
    ctx.registerBeanDefinition("freeMarkerConfig", BeanDefinitionBuilder.genericBeanDefinition(classOf[FreeMarkerConfigurer])
      .addPropertyValue("templateLoaderPath", "classpath:/").addPropertyValue("preferFileSystemAccess", false)
      .getBeanDefinition)
    ctx.registerBeanDefinition("viewResolver", BeanDefinitionBuilder.genericBeanDefinition(classOf[FreeMarkerViewResolver])
      .addPropertyValue("suffix", ".ftl").getBeanDefinition)
    val handler = new ServletContextHandler
    handler.addServlet(new ServletHolder(new DispatcherServlet(ctx)), "/")
    val server = new Server(new InetSocketAddress("localhost", port))
    server.setHandler(handler)
    server.start()
    server
  }

  def plugins(ctx: GenericApplicationContext): Seq[ShippingPluginAdapter] =
    ctx.getBeansOfType(classOf[ShippingPluginAdapter]).values.asScala.toSeq.sortBy(_.id)

  def catalog(path: String): ProductQuery = {
    val source = Source.fromFile(path)
    try new ProductQuery(source.getLines.toList) finally source.close()
  }

  /** An order file's shipping address, and its one package holding the items priced from the catalog. */
  def order(props: Properties, catalog: ProductQuery): Order = {
    def value(key: String): String = Option(props.getProperty(key)).map(_.trim).filter(_.nonEmpty).orNull
    def flag(key: String, default: Boolean): Boolean = Option(value(key)).fold(default)(_.toBoolean)
    val address = new Address
    address.firstName = value("firstName")
    address.lastName = value("lastName")
    address.addressLine1 = value("addressLine1")
    address.addressLine2 = value("addressLine2")
    address.city = value("city")
    address.regionName = value("region.name")
    if (value("region.code") != null) address.region = new Region(value("region.code"), address.regionName)
    address.postalCode = value("postalCode")
    address.country = new Country(value("country.code"), value("country.name"))
    address.discrete = flag("discrete", default = true)
    address.addressText = value("addressText")
    val items = value("items").split(",").map(_.trim.split(":")).map { case Array(unitId, quantity) =>
      val unit = catalog.findProductByUnit(unitId.toLong).unit(unitId.toLong)
      new OrderItem(new OrderItemUnit(unit.id), quantity.toInt, new CurrencyAmount(Config.currency, unit.pricePence))
    }
    val pack = new Package(Option(value("package.id")).fold(0L)(_.toLong), java.util.Arrays.asList(items: _*))
    pack.active = flag("package.active", default = true)
    pack.labelPrinted = flag("package.labelPrinted", default = false)
    val order = new Order(address, java.util.Arrays.asList(pack))
    order.active = flag("active", default = true)
    order
  }

  private def write(file: File)(job: OutputStream => Unit): Unit = {
    val out = new FileOutputStream(file)
    try job(out) finally out.close()
    println(file)
  }

  def main(args: Array[String]): Unit = args match {
    case Array("quote", catalogFile, orderFile) =>
      val products = catalog(catalogFile)
      val o = order(PropertyLoader.getProperties(orderFile), products)
      val address = o.getShippingAddress
      val items = o.getPackages.get(0).getOrderItems
      for (p <- plugins(start(products))) {
        val quote = if (p.canShipTo(address, items)) p.price(address, items).toString
                    else "does not ship to " + address.getCountry.getCode
        println(p.id + "\t" + p.name + "\t" + quote)
      }
    case Array("labels", catalogFile, outDir, orderFiles @ _*) if orderFiles.nonEmpty =>
      val products = catalog(catalogFile)
      val orders = java.util.Arrays.asList(orderFiles.map(f => order(PropertyLoader.getProperties(f), products)): _*)
      val ctx = start(products)
      new File(outDir).mkdirs()
      for (p <- plugins(ctx)) write(new File(outDir, p.id + ".pdf"))(p.labels(orders, _))
      write(new File(outDir, "customs.pdf"))(ctx.getBean(classOf[PdfCreator]).writeDhlCustomsLabels(orders, _, false))
    case Array("serve", port) =>
      val server = serve(port.toInt)
      println("Serving http://localhost:" + port + "/plugins/shipping/dhl/edit")
      server.join()
    case _ =>
      System.err.println("usage: quote CATALOG ORDER | labels CATALOG OUT_DIR ORDER... | serve PORT")
      sys.exit(2)
  }
}
