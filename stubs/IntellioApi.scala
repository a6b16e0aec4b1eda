// Stand-in for the Intellio DataOps API server: the calls the SDK makes, served on the port of
// INTELLIO_API_URL for every environment, with its state in memory and its data in stubs/intellio.json.
package stubs

import java.net.{InetSocketAddress, URI}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import scala.collection.mutable
import scala.io.Source

object IntellioApi {
  val data: JsValue = Json.parse(Source.fromFile("stubs/intellio.json").mkString)
  /** Process records by process id, each with its input's fields; "R" marks a running one. */
  val processes: mutable.Map[String, JsObject] = mutable.Map()
  private val aliases = mutable.Map[(JsValue, String), String]()
  private var lastId = 0

  def main(args: Array[String]): Unit = start()

  def start(): HttpServer = serve(new URI(sys.env("INTELLIO_API_URL")).getPort)((exchange, body) => synchronized {
    val (allowed, answer): (String, () => Option[JsValue]) = exchange.getRequestURI.getPath.split("/").drop(2).toList match {
      case List("sparky-configuration") => ("GET", () => (data \ "sparky-configuration").toOption)
      case List("sparky", "new-custom-ingestion", name) => ("GET", () => (data \ "sources" \ name).asOpt[JsObject].map(newProcess(name, _)))
      case List("process-record", id) => ("GET", () => processes.get(id))
      case List("sparky", "raw-attribute") => ("POST", () => rawAttributes(body))
      case List("end-sparky-ingestion") => ("PUT", () => processes.get(body("process_id").toString).map(record => {
        processes(body("process_id").toString) = record ++ body.as[JsObject]
        Json.obj()
      }))
      case List("tracking-fields", name) => ("GET", () => (data \ "sources" \ name).toOption.map(_ => trackingFields(name)))
      case List("sparky", "connection-parameters", id) => ("GET", () => (data \ "connections" \ id).toOption.map(parameters =>
        Json.obj("decrypted" -> Json.obj("parameters" -> parameters))))
      case _ => ("", () => None)
    }
    if (allowed.nonEmpty && allowed != exchange.getRequestMethod) (405, Json.obj())
    else answer().fold[(Int, JsValue)]((404, Json.obj()))((200, _))
  })

  private def newProcess(name: String, source: JsObject): JsValue =
    if (processes.values.exists(p => p("source_name") == JsString(name) && p("ingestion_status_code") == JsString("R")))
      Json.obj("run_flag" -> false)
    else {
      lastId += 2
      val record = source ++ Json.obj("process_id" -> (lastId - 1), "input_id" -> lastId, "source_name" -> name, "ingestion_status_code" -> "R")
      processes((lastId - 1).toString) = record
      record + ("run_flag" -> JsBoolean(true))
    }

  private def rawAttributes(body: JsValue): Option[JsValue] = processes.values.find(_("input_id") == body("input_id")).map(record => {
    processes(record("process_id").toString) = record + ("raw_attributes" -> body("raw_attributes"))
    Json.obj("normalized_metadata" -> body("raw_attributes").as[Seq[JsValue]].map(attribute => {
      val name = attribute("name").as[String]
      Json.obj("raw_attribute_name" -> name,
        "column_alias" -> aliases.getOrElseUpdate((record("source_id"), name), attribute("column_normalized").as[String]))
    }))
  })

  private def trackingFields(name: String): JsValue = processes.values
    .filter(p => p("source_name") == JsString(name) && p("ingestion_status_code") == JsString("P"))
    .toSeq.sortBy(_("input_id").as[Int]).lastOption
    .fold(Json.obj())(p => Json.obj("input_id" -> p("input_id"), "extract_datetime" -> p("extract_datetime")))

  /** Serves JSON on localhost:port; the handler gets the exchange and the parsed body (JsNull when empty). */
  def serve(port: Int)(handle: (HttpExchange, JsValue) => (Int, JsValue)): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", exchange => {
      val text = Source.fromInputStream(exchange.getRequestBody, "utf-8").mkString
      val (code, answer) = try handle(exchange, if (text.isEmpty) JsNull else Json.parse(text))
        catch { case e: Exception => (500, Json.obj("error" -> e.toString)) }
      val bytes = answer.toString.getBytes("utf-8")
      exchange.sendResponseHeaders(code, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }
}
