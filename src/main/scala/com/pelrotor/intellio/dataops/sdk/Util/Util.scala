package com.pelrotor.intellio.dataops.sdk.Util

import java.net.{HttpURLConnection, URL}
import java.time.LocalDateTime

import play.api.libs.json._

import scala.io.Source

trait Util {

  protected def environment: String

  /**
   * One call to the Intellio API at INTELLIO_API_URL/environment/path. A GET sends no body, since
   * writing one would turn it into a POST. An answer that is not 2xx throws.
   */
  def apiCall(path: String, method: String, body: Option[JsValue], returnResponse: Boolean): Option[JsValue] = {
    val connection: HttpURLConnection = new URL(s"${sys.env("INTELLIO_API_URL")}/$environment/$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setConnectTimeout(30000)
    connection.setReadTimeout(30000)
    connection.setRequestMethod(method)
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept", "application/json")
    if (method != "GET") body.foreach(json => {
      connection.setDoOutput(true)
      connection.getOutputStream.write(json.toString.getBytes("utf-8"))
    })
    // The request is only sent once the response is requested
    val code = connection.getResponseCode
    if (code / 100 != 2) throw new Exception(s"Intellio API answered $code to $method $path")
    val response = Source.fromInputStream(connection.getInputStream, "utf-8").mkString
    if (returnResponse) Some(Json.parse(response)) else None
  }

  def writeLog(message: String, severity: String): Unit = println(s"${LocalDateTime.now()} $severity $message")
}
