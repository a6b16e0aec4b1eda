/*
 * Tests IngestionSession against local HTTP servers for the Intellio API and Databricks, together
 * with one local SparkSession. Hosts starts these once, on first access, and each test reads the
 * resulting process records straight from IntellioApi.processes. The API server refuses a second
 * running ingestion per source, so tests that leave a process running end it with fail; otherwise
 * the next session for that source would throw.
 */
package com.pelrotor.intellio.dataops.sdk

import java.io.ByteArrayOutputStream

import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import stubs.{Databricks, IntellioApi}

/**
 * Lets the assertions read the session's process record through record.
 */
class Job(customParameters: JsObject, environment: String, sourceName: String)
  extends IngestionSession(customParameters, environment, sourceName) {
  def record: JsValue = process
}

/**
 * An object, because main is called on it; the program arguments given in
 * programArgumentsAttachToTheGivenProcess replace its constructor values.
 */
object ArgumentJob extends Job(Json.obj(), "arg", "arg")

/** Both stand-ins and one local SparkSession, started once for all the tests. */
object Hosts {
  /**
   * The order matters. SparkSession.active needs the session that Databricks.start creates with
   * getOrCreate, and the API server must be up before any Job calls it.
   */
  val spark: SparkSession = {
    IntellioApi.start()
    Databricks.start()
    SparkSession.active
  }

  /**
   * process_id is a JsNumber, so toString gives the map key, for example JsNumber(1) becomes "1".
   */
  def status(job: Job): String = IntellioApi.processes(job.record("process_id").toString)("ingestion_status_code").as[String]

  /** The id of an ended process record of source "orders", to attach to. */
  def endedProcessId(): String = {
    val job = new Job(Json.obj(), "dev", "orders")
    // Ending the process takes it out of the running state, so a later session for "orders" can
    // attach to it.
    job.fail("ended by the test")
    job.record("process_id").toString
  }
}

class IngestionSessionTest {
  import Hosts.{endedProcessId, status}
  /**
   * Reading Hosts.spark here starts both servers when the first test instance is built.
   */
  private val spark = Hosts.spark
  import spark.implicits._

  @Test def programArgumentsAttachToTheGivenProcess(): Unit = {
    val id = endedProcessId()
    // The arguments are, in order: process id, environment, source name, and the custom parameters
    // as JSON.
    ArgumentJob.main(Array(id, "dev", "orders", """{"path":"in.csv"}"""))
    assertEquals(Json.obj("path" -> "in.csv"), ArgumentJob.customParameters)
    assertEquals(id, ArgumentJob.record("process_id").toString)
  }

  @Test def widgetsWinOverConstructorValues(): Unit = {
    val id = endedProcessId()
    // The constructor reads the widgets, so they are set before the Job is built. They are cleared
    // in finally so that no later test sees them.
    Databricks.widgets ++= Map("originalProcessId" -> id, "environment" -> "dev", "sourceName" -> "orders", "customParameters" -> """{"a":1}""")
    try {
      val job = new Job(Json.obj("b" -> 2), "other", "customers")
      assertEquals(Json.obj("a" -> 1), job.customParameters)
      assertEquals(id, job.record("process_id").toString)
    } finally Databricks.widgets.clear()
  }

  @Test def constructorValuesStartOneIngestionPerSource(): Unit = {
    val job = new IngestionSession("dev", "customers") { def record: JsValue = process }
    assertEquals(JsString("customers"), job.record("source_name"))
    // The first job is still running for "customers", so the server answers run_flag false.
    val second = assertThrows(classOf[Exception], () => new Job(Json.obj(), "dev", "customers").record)
    assertEquals("Ingestion is already running for this source", second.getMessage)
    // Frees "customers" for later tests.
    job.fail("ended by the test")
  }

  @Test def ingestWritesAvroWithAliasesAndRowIds(): Unit = {
    val job = new Job(Json.obj(), "dev", "customers")
    // One column name holds a space and the other starts with a digit, so both need aliases.
    job.ingest(() => Seq(("Ada", 7), ("Brian", 8), ("Chen", 9)).toDF("full name", "2nd id"))
    val record = IntellioApi.processes(job.record("process_id").toString)
    val path = s"target/datalake/source_${record("source_id")}/parsed/parsed_input_${record("input_id")}.avro"
    val written = spark.read.format("avro").load(path)
    // "full name" becomes "full_name", "2nd id" becomes "_2nd_id", and s_row_id is appended last.
    assertEquals(Seq("full_name", "_2nd_id", "s_row_id"), written.columns.toSeq)
    assertEquals(Set(("Ada", 7), ("Brian", 8), ("Chen", 9)), written.select("full_name", "_2nd_id").as[(String, Int)].collect().toSet)
    // The rows are sorted before comparing, because the read gives no fixed row order.
    assertEquals(Seq(1, 2, 3), written.select("s_row_id").as[Int].collect().sorted.toSeq)
    assertEquals("P", status(job))
    assertEquals(3, (record \ "row_counts" \ "Total").as[Int])
    // file_size equals the summed size of the files in the Avro directory, leaving out dot-named
    // checksum files.
    assertEquals(new java.io.File(path).listFiles().filterNot(_.getName.startsWith(".")).map(_.length).sum, record("file_size").as[Long])

    val failing = new Job(Json.obj(), "dev", "customers")
    // The reader's exception does not escape ingest; the process ends with status F instead.
    failing.ingest(() => throw new IllegalStateException("source unreadable"))
    assertEquals("F", status(failing))
  }

  @Test def connectionParametersMergePublicOverPrivateAndDropTheSecret(): Unit = {
    val job = new Job(Json.obj(), "dev", "orders")
    assertEquals(Json.obj("user" -> "reader", "password" -> "not-a-real-password", "host" -> "localhost"), job.connectionParameters)
    // No secret is left in the Databricks store once the parameters have been read.
    assertTrue(Databricks.secrets.isEmpty)
    job.fail("ended by the test")
  }

  @Test def latestTrackingFieldsHoldTheLastInput(): Unit = {
    val job = new Job(Json.obj(), "dev", "orders")
    job.ingest(() => Seq(1, 2).toDF("id"))
    // The server gives the highest input_id among this source's processes with status P, and
    // returns only input_id and extract_datetime, so both sequence fields stay None.
    val fields = new Job(Json.obj(), "dev", "orders").latestTrackingFields
    assertEquals(Some(job.record("input_id").as[Int]), fields.inputId)
    assertEquals((None, None), (fields.sTimestamp, fields.sSequence))
    assertTrue(fields.extractDatetime.isDefined)
  }

  @Test def failEndsTheProcessWithF(): Unit = {
    val job = new Job(Json.obj(), "dev", "customers")
    job.fail("bad input")
    assertEquals("F", status(job))
  }

  @Test def logWritesSeverityAndMessage(): Unit = {
    val out = new ByteArrayOutputStream()
    // Captures the println of writeLog, whose line ends with severity and message.
    Console.withOut(out)(new Job(Json.obj(), "dev", "orders").log("rows skipped", "E"))
    assertTrue(out.toString.trim.endsWith(" E rows skipped"))
  }

  @Test def apiCallThrowsOnAnErrorAnswer(): Unit =
    // "unknown" has no source in the data, so the server answers 404 and apiCall throws.
    assertThrows(classOf[Exception], () => new Job(Json.obj(), "dev", "unknown").latestTrackingFields)
}
