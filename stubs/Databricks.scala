// Stand-in for Databricks: its runtime's dbutils (widgets and secrets), its workspace REST API for
// secrets on the configured databricks-url, and the host's part of a JAR job (main).
package stubs

import java.lang.reflect.Proxy
import java.net.URI

import com.databricks.dbutils_v1.{DBUtilsHolder, DBUtilsV1, InputWidgetNotDefined, SecretUtils, WidgetsUtils}
import com.sun.net.httpserver.HttpServer
import org.apache.spark.sql.SparkSession
import play.api.libs.json._

import scala.collection.mutable

object Databricks {
  /** Widget values, which may be set beforehand as a notebook job's parameters set them. */
  val widgets: mutable.Map[String, String] = mutable.Map()
  val secrets: mutable.Map[(String, String), String] = mutable.Map()
  private val configuration = IntellioApi.data("sparky-configuration")

  private def serving[T](kind: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(kind.getClassLoader, Array(kind), (_, method, args) =>
      answer((method.getName, Option(args).toSeq.flatten))).asInstanceOf[T]

  /** Installs dbutils, serves the secrets API and starts a local SparkSession. */
  def start(): HttpServer = {
    val widgetsUtils = serving(classOf[WidgetsUtils]) {
      case ("text", Seq(name: String, default: String, _)) => widgets.getOrElseUpdate(name, default); null
      case ("text$default$3", _) => ""
      case ("get", Seq(name: String)) => widgets.getOrElse(name, throw new InputWidgetNotDefined(name))
    }
    val secretUtils = serving(classOf[SecretUtils]) {
      case ("get", Seq(scope: String, key: String)) =>
        secrets.getOrElse((scope, key), throw new IllegalArgumentException(s"No secret $key in scope $scope"))
    }
    DBUtilsHolder.dbutils0.set(serving(classOf[DBUtilsV1]) {
      case ("widgets", _) => widgetsUtils
      case ("secrets", _) => secretUtils
    })
    SparkSession.builder.master("local[2]").config("spark.driver.host", "localhost").getOrCreate().sparkContext.setLogLevel("WARN")
    IntellioApi.serve(new URI(configuration("databricks-url").as[String]).getPort)((exchange, body) => secrets.synchronized {
      lazy val secret = (body("scope").as[String], body("key").as[String])
      if (exchange.getRequestHeaders.getFirst("Authorization") != s"Bearer ${configuration("databricks-token").as[String]}") (403, Json.obj())
      else exchange.getRequestURI.getPath match {
        case "/api/2.0/secrets/put" => secrets(secret) = body("string_value").as[String]; (200, Json.obj())
        case "/api/2.0/secrets/delete" => secrets -= secret; (200, Json.obj())
        case _ => (404, Json.obj())
      }
    })
  }

  /** Runs a JAR job: Databricks.main(jobObject, its arguments...) calls jobObject.main(its arguments). */
  def main(args: Array[String]): Unit = {
    val server = start()
    try Class.forName(args(0)).getMethod("main", classOf[Array[String]]).invoke(null, args.tail)
    finally {
      SparkSession.active.stop()
      server.stop(0)
    }
  }
}
