/*
 * Runs one Spark ingestion: it gets a DataFrame from the caller, posts its schema to the metadata
 * service, and renames columns to the aliases it returns. It then adds a row number, writes Avro
 * to the data lake and reports the size, row count and status "P". Configuration and ids are lazy
 * vals read from apiCall and the abstract process, so their failures occur inside runIngest's try.
 * Any exception is logged and reported as status "F" instead of being rethrown.
 */
package com.pelrotor.intellio.dataops.sdk.Ingestion

import java.time.format.DateTimeFormatter
import java.time.LocalDateTime

import com.pelrotor.intellio.dataops.sdk.Util.Util
import org.apache.spark.sql.{ DataFrame, SaveMode }
import org.apache.spark.sql.functions.{ lit, row_number }
import org.apache.spark.sql.expressions.Window
import org.apache.hadoop.fs.Path
import play.api.libs.json._

trait CustomIngest extends Util {

  protected def customParameters: JsObject
  protected def process: JsValue

  lazy protected val systemConfiguration = apiCall(s"sparky-configuration", "GET", None, true).get
  lazy protected val datalakePath: String = (systemConfiguration \ "data-lake-path").as[String]
  lazy protected val processId: Int = (process \ "process_id").as[Int]
  lazy protected val sourceId: Int = (process \ "source_id").as[Int]
  lazy protected val inputId: Int = (process \ "input_id").as[Int]
  lazy protected val destFilePath: String = s"${datalakePath.replace("s3://", "s3a://")}/source_$sourceId/parsed/parsed_input_$inputId.avro"

  def runIngest(getDataFrame: () => DataFrame): Unit = {
    try {

      val df = getDataFrame()

      writeLog("Data read successfully. Checking schema.", "I")

      // Builds one JSON entry per column in schema order; normalization prefixes "_" when the name
      // starts with a digit and turns spaces and other non-alphanumeric runs into "_", so "1st
      // col-x" becomes "_1st_col_x".
      val schema = df.schema.fields.foldLeft(Json.arr())((res, field) => {
        res :+ Json.obj(
          "name" -> field.name,
          "column_normalized" -> ((if (field.name.matches("^([0-9]).*")) "_" else "") + field.name.replace(" ", "_").replaceAll("[^a-zA-Z0-9_]+", "_")),
          "spark_type" -> field.dataType.typeName)

      })

      writeLog("Schema read successfully. Updating source raw metadata.", "I")

      val metadataUpdateJson = Json.obj(
        "source_id" -> sourceId,
        "input_id" -> inputId,
        "raw_attributes" -> schema,
        "ingestion_type" -> "sparky")

      val metadataParsed = (apiCall(s"sparky/raw-attribute", "POST", Some(metadataUpdateJson), true).get \ "normalized_metadata").as[Seq[JsValue]]

      writeLog("Source metadata updated. Renaming columns to Intellio normalized names.", "I")

      // Only columns whose returned alias differs from the raw name are renamed, one
      // withColumnRenamed per pair in the service's order.
      val dfUpdate = metadataParsed.filter(field => {
          (field \ "raw_attribute_name").as[String] != (field \ "column_alias").as[String]
        }).foldLeft(df)((res, field) => {
          res.withColumnRenamed((field \ "raw_attribute_name").as[String], (field \ "column_alias").as[String])
        })

      writeLog("Adding s_row_id to data.", "I")

      // Number all rows over one unpartitioned window ordered by a constant
      val windowSpec = Window.partitionBy().orderBy(lit(1))
      val dfFinal = dfUpdate.withColumn("s_row_id", row_number.over(windowSpec))

      writeLog("s_row_id added. Counting rows.", "I")

      // The size in bytes of the written files, read when the update below is built after the write
      lazy val fileSize = new Path(destFilePath).getFileSystem(dfFinal.sparkSession.sparkContext.hadoopConfiguration)
        .getContentSummary(new Path(destFilePath)).getLength
      // Counting runs as its own Spark job before the write.
      val rowCount = dfFinal.count()

      writeLog("Counted rows. Writing file.", "I")

      dfFinal.write.format("avro").mode(SaveMode.Overwrite).save(destFilePath)

      writeLog(s"Wrote file $destFilePath", "I")

      val inputUpdateJson = Json.obj(
        "ingestion_status_code" -> "P",
        "extract_datetime" -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")),
        "file_size" -> fileSize,
        "process_id" -> processId,
        "input_id" -> inputId,
        "row_counts" -> Json.obj("Total" -> rowCount))

      // Status "P" is sent only after the save succeeds.
      apiCall(s"end-sparky-ingestion", "PUT", Some(inputUpdateJson), false)

      writeLog(s"Ingestion complete for input id: $inputId Wrote file: $destFilePath", "I")

    } catch {
      case e: Exception =>
        writeLog(s"Custom Ingestion failed with error: ${e.toString}", "E")
        // The failure report carries only process_id and status "F", and runIngest still returns
        // normally.
        apiCall(s"end-sparky-ingestion", "PUT", Some(Json.obj("process_id" -> processId, "ingestion_status_code" -> "F")), false)
    }

  }

}
