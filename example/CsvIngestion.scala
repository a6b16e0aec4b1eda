// An example JAR job: ingests the CSV at the "path" of its customParameters.
package example

import com.pelrotor.intellio.dataops.sdk.IngestionSession
import org.apache.spark.sql.SparkSession

object CsvIngestion extends IngestionSession {
  log(s"Latest tracking fields: $latestTrackingFields")
  log(s"Connection parameters: ${connectionParameters.keys.mkString(", ")}")
  log(s"Process id: $processId")
  ingest(() => SparkSession.active.read.option("header", "true").csv((customParameters \ "path").as[String]))
}
