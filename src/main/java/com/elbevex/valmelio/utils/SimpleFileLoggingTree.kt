/*
 * A Timber tree that forwards log calls into SLF4J, and sets up logback so the root logger writes
 * them to size- and date-rolled text files. Construction runs configureLogger once. It builds the
 * encoder, rolling policy and appender, starts each in order, and then attaches the appender to
 * the root logger. Each later log() call looks up a logger by tag and maps the Android priority to
 * the matching SLF4J level. If getExternalFilesDir returns null, no file appender is added.
 */
package com.elbevex.valmelio.utils

import android.content.Context
import android.os.Environment
import android.util.Log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.html.HTMLLayout
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.encoder.LayoutWrappingEncoder
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter

import java.io.File
import java.nio.charset.Charset

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import timber.log.Timber

class SimpleFileLoggingTree(private val logPrefix: String, context: Context): Timber.DebugTree() {
    companion object {
        private fun createSimpleEncoder(loggerContext: LoggerContext): PatternLayoutEncoder {
            return PatternLayoutEncoder().apply {
                context = loggerContext
                charset = Charset.forName("UTF-8")
                // Each line holds the date, the level, the thread in brackets, the logger name
                // shortened to about 35 characters, the message and a newline.
                pattern = "%date %level [%thread] %logger{35} %msg%n"
            }
        }

        @Suppress("unused")
        private fun createSimpleHtmlEncoder(loggerContext: LoggerContext): LayoutWrappingEncoder<ILoggingEvent> {
            return LayoutWrappingEncoder<ILoggingEvent>().apply {
                context = loggerContext
                charset = Charset.forName("UTF-8")
                layout = HTMLLayout().apply {
                    context = loggerContext
                    pattern = "%d{HH:mm:ss.SSS}%level%thread%msg%n"
                    start()
                }
                start()
            }
        }

        /**
         * @deprecated DO NOT USE
         */
        @JvmStatic
        @Deprecated("DO NOT USE")
        fun getDefaultLogDirectory(): File {
            val outputDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "logs")
            outputDir.mkdirs()
            return outputDir
        }
    }

    init {
        context.getExternalFilesDir("log")?.let { configureLogger(it) }
    }

    private fun configureLogger(logDirectory: File) {
        // The cast holds only when logback is the SLF4J binding on the classpath; otherwise it
        // throws ClassCastException.
        val loggerContext: LoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        val logbackFileAppender = RollingFileAppender<ILoggingEvent>().apply {
            context = loggerContext
            isAppend = true
            // With prefix "app", the live file is <logDirectory>/app-latest.txt, and the appender
            // appends to it rather than truncating it.
            file = "$logDirectory/$logPrefix-latest.txt"
        }
        // This triggering policy rolls the file when the day changes, and also when the file
        // passes 10MB within the same day.
        val timeBasedTriggeringPolicy = SizeAndTimeBasedFNATP<ILoggingEvent>().apply {
            context = loggerContext
            setMaxFileSize(FileSize.valueOf("10MB"))
        }
        val logbackRollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>().apply {
            context = loggerContext
            // %d names the day of an archive and %i counts the size rolls within that day, so two
            // 10MB rolls on one day give index 0 and then 1.
            fileNamePattern = "$logDirectory/$logPrefix-%d{yyyy-MM-dd}-%i.txt"
            // Archives older than the five most recent periods are deleted.
            maxHistory = 5
            setTimeBasedFileNamingAndTriggeringPolicy(timeBasedTriggeringPolicy)
            setParent(logbackFileAppender)
            start()
        }
        // The encoder is started here, before the appender that uses it is started.
        val logbackPatternEncoder = Companion.createSimpleEncoder(loggerContext).also { it.start() }
        logbackFileAppender.apply {
            rollingPolicy = logbackRollingPolicy
            encoder = logbackPatternEncoder
            // start() comes only after rollingPolicy and encoder are set, since the appender needs
            // both to open and write its file.
            start()
        }
        val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        // At DEBUG, VERBOSE messages, which are sent as trace, fail the level check and never
        // reach the file.
        rootLogger.level = Level.DEBUG
        rootLogger.addAppender(logbackFileAppender)

        //在調試階段可開啟下列方法查看logback在初始化的各項訊息
        StatusPrinter.print(loggerContext)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // The throwable t is not passed on: Timber has already appended its stack trace to message
        // before calling log().
        val slf4jLogger = LoggerFactory.getLogger(tag)
        // Log.ASSERT and any other priority fall into the empty else branch and are dropped.
        when (priority) {
            Log.DEBUG -> slf4jLogger.debug(message)
            Log.ERROR -> slf4jLogger.error(message)
            Log.INFO -> slf4jLogger.info(message)
            Log.WARN -> slf4jLogger.warn(message)
            Log.VERBOSE -> slf4jLogger.trace(message)
            else -> {}
        }
    }

}
