/*
 * Runs a custom ingestion job on Databricks, resolving its process id, environment, source name
 * and custom JSON parameters from notebook widgets, program arguments or constructor values, and
 * handing them to the inherited Ingestion.CustomIngest logic. Nearly everything is lazy: reading
 * process triggers parameter resolution and then either starts a new ingestion through the API,
 * refusing if one is already running, or loads an existing process record. connectionParameters
 * obtains decrypted connection settings by storing them as a Databricks secret, reading that
 * secret back and deleting it. ingest, log and fail delegate to the inherited runIngest, writeLog
 * and apiCall.
 */
package com.pelrotor.intellio.dataops.sdk

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import org.apache.spark.sql.DataFrame
import play.api.libs.functional.syntax._
import play.api.libs.json._
import java.net.{HttpURLConnection, URL}
import scala.io.Source

class IngestionSession(inCustomParameters: JsObject, inEnvironment: String, inSourceName: String)
  extends App
    with Ingestion.CustomIngest {
  def this(inEnvironment: String, inSourceName: String) = {
    this(Json.obj(), inEnvironment, inSourceName)
  }

  def this(inCustomParameters: JsObject) = {
    // as[String] throws if environment or source_name is missing or is not a string.
    this(inCustomParameters,(inCustomParameters \ "environment").as[String], (inCustomParameters \ "source_name").as[String])

  }
  def this() = {
    // Uses the same "arg" literal that the params fallback uses as its process id.
    this(Json.obj("arg" -> "arg" ), "arg", "arg")
  }

  protected case class CustomIngestParameters(
                                               originalProcessId: String,
                                               environment: String,
                                               sourceName: String,
                                               customParameters: JsObject
                                             )

  case class LatestTrackingFields(
                                   sTimestamp: Option[String],
                                   sSequence: Option[Long],
                                   inputId: Option[Int],
                                   extractDatetime: Option[String]
                                 )

  // Each widget is registered with the value "default" when the session is built, so a widget that
  // still reads "default" means the notebook supplied nothing; params relies on this.
  dbutils.widgets.text("originalProcessId", "default")
  dbutils.widgets.text("environment", "default")
  dbutils.widgets.text("sourceName", "default")
  dbutils.widgets.text("customParameters", "default")

  //noinspection ScalaUnusedSymbol
  implicit private lazy val latestTrackingFieldsReads: Reads[LatestTrackingFields] = (
    (JsPath \ "s_timestamp").readNullable[String] and
      (JsPath \ "s_sequence").readNullable[Long] and
      (JsPath \ "input_id").readNullable[Int] and
      (JsPath \ "extract_datetime").readNullable[String]
    ) (LatestTrackingFields.apply _)

  // Parameters come from program arguments when the widget is left at "default", from the widgets otherwise,
  // and from the constructor when neither is available
  lazy protected val params: CustomIngestParameters = try {
    val widgetProcessId = dbutils.widgets.get("originalProcessId")
    if (widgetProcessId == "default")
      // Needs at least four program arguments, the fourth being a JSON object; too few arguments
      // or bad JSON throws and is caught below.
      CustomIngestParameters(args(0), args(1), args(2), Json.parse(args(3)).as[JsObject])
    else
      CustomIngestParameters(
        widgetProcessId,
        dbutils.widgets.get("environment"),
        dbutils.widgets.get("sourceName"),
        Json.parse(dbutils.widgets.get("customParameters")).as[JsObject]
      )
    } catch {
    // Any failure, such as missing widgets, short args or unparsable JSON, falls back to the
    // constructor values with process id "arg", which process treats as a request for a new run.
    case e: Exception =>
      println(e)
      CustomIngestParameters("arg", inEnvironment, inSourceName, inCustomParameters)
  }

  lazy protected val originalProcessId: String = params.originalProcessId
  override lazy protected val environment: String = params.environment
  lazy protected val sourceName: String = params.sourceName
  override lazy val customParameters: JsObject = params.customParameters

  lazy val latestTrackingFields: LatestTrackingFields = {
    // Both .get calls throw: the first when apiCall yields None, the second when a field has the
    // wrong type; fields that are absent just become None.
    val trackingFieldJson: JsValue = apiCall(s"tracking-fields/$sourceName", "GET", None, true).get
    trackingFieldJson.validate[LatestTrackingFields].asEither.right.get
  }

  /**
   * For example, the params fallback gives "arg", so the new-custom-ingestion endpoint is called,
   * and a false run_flag stops a second concurrent run for the same source before any data is
   * read.
   */
  override protected lazy val process: JsValue = if (originalProcessId == "arg") {
    val response = apiCall(s"sparky/new-custom-ingestion/$sourceName", "GET", Some(Json.obj()), true).get
    if (!(response \ "run_flag").as[Boolean]) throw new Exception("Ingestion is already running for this source")
    response
  } else apiCall(s"process-record/${originalProcessId}", "GET", None, true).get
  /**
   * Throws unless the process JSON holds an integer connection_id; it is only evaluated when
   * something reads it.
   */
  protected lazy val connectionId: Int = (process \ "connection_id").as[Int]

  def ingest(getDataFrame: () => DataFrame): Unit = runIngest(getDataFrame)

  def log(message: String, severity: String): Unit = writeLog(message, severity)

  def log(message: String): Unit = writeLog(message, "I")

  /**
   * A def rather than a lazy val, so each call puts the secret and deletes it again.
   */
  def connectionParameters: JsObject = {
    try {
      val databricksUrl: String = (systemConfiguration \ "databricks-url").as[String]
      val connection: HttpURLConnection = new URL(s"$databricksUrl/api/2.0/secrets/put").openConnection().asInstanceOf[HttpURLConnection]
      connection.setConnectTimeout(30000)
      connection.setReadTimeout(30000)
      connection.setRequestMethod("POST")
      connection.setRequestProperty("Authorization", s"Bearer ${(systemConfiguration \ "databricks-token").as[String]}")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("From", "CustomIngest")

      connection.setDoOutput(true)
      val connectionInfo: Array[Byte] = Json.obj(
        "scope" -> "connections",
        "key" -> s"$environment/$connectionId",
        "string_value" -> (apiCall(s"sparky/connection-parameters/$connectionId", "GET", Some(Json.obj()), true).get \ "decrypted").as[JsObject].toString
      ).toString.getBytes("utf-8")
      connection.getOutputStream.write(connectionInfo, 0, connectionInfo.length)

      val inputStream = connection.getInputStream
      // Reading the response forces the put request to be sent and raises an HTTP error before the
      // secret is read below.
      Source.fromInputStream(inputStream).mkString

      // With ++ a public parameter overrides a private one that has the same key.
      val secret = Json.parse(dbutils.secrets.get("connections", s"$environment/$connectionId"))
      (secret \ "parameters" \ "private_connection_parameters").as[JsObject] ++
        (secret \ "parameters" \ "public_connection_parameters").as[JsObject]
    } finally {
      // Runs whether the try block returned or threw, so the delete is attempted even after a
      // failed put or read.
      val databricksUrl: String = (systemConfiguration \ "databricks-url").as[String]
      val connectionInfo: Array[Byte] = Json.obj(
        "scope" -> "connections",
        "key" -> s"$environment/$connectionId"
      ).toString.getBytes("utf-8")

      val connection: HttpURLConnection = new URL(s"$databricksUrl/api/2.0/secrets/delete").openConnection().asInstanceOf[HttpURLConnection]
      connection.setConnectTimeout(30000)
      connection.setReadTimeout(30000)
      connection.setRequestMethod("POST")
      connection.setRequestProperty("Authorization", s"Bearer ${(systemConfiguration \ "databricks-token").as[String]}")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("From", "CustomIngest")

      connection.setDoOutput(true)
      connection.getOutputStream.write(connectionInfo, 0, connectionInfo.length)
      // The request is only sent once the response is requested
      connection.getResponseCode
    }
  }

  /**
   * Logs at severity "E", then reports status code "F" for the inherited processId.
   */
  def fail(message: String): Unit = {
    writeLog("Custom Ingestion failed with error: " + message, "E")
    apiCall("end-sparky-ingestion", "PUT", Some(Json.obj(
      "process_id" -> processId, "ingestion_status_code" -> "F")), false)
  }
}
