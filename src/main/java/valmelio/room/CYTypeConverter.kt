/*
 * Room converters that store LocalDateTime, LocalDate and File as text and read them back, passing
 * null through unchanged.
 */
package valmelio.room

import androidx.room.TypeConverter
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime

class CYTypeConverter {

    @TypeConverter
    fun toLocalDateTime(dateString: String?): LocalDateTime? {
        // Expects ISO-8601 text as written by fromLocalDateTime; other text makes parse throw.
        return dateString?.let { LocalDateTime.parse(it) }
    }

    @TypeConverter
    fun fromLocalDateTime(date: LocalDateTime?): String? {
        return date?.toString()
    }

    @TypeConverter
    fun toLocalDate(dateString: String?): LocalDate? {
        return dateString?.let { LocalDate.parse(it) }
    }

    @TypeConverter
    fun fromLocalDate(date: LocalDate?): String? {
        return date?.toString()
    }

    @TypeConverter
    fun toFile(filePath: String?): File? {
        return filePath?.let { File(it) }
    }

    @TypeConverter
    fun fromFile(file: File?): String? {
        // Stores the absolute path, so a relative File reads back as absolute.
        return file?.absolutePath
    }
}
