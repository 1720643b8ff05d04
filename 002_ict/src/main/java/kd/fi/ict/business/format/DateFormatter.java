/*
 * Parses yyyy-MM-dd text into a Date and turns a parse failure into a business exception that
 * quotes the text.
 */
package kd.fi.ict.business.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期格式：年-月-日
 */
public class DateFormatter {
    private DateFormatter() {
    }

    /** Reads a date written as yyyy-MM-dd, e.g. 2024-03-15. */
    public static Date yearMonthDayParse(String text) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
            // is lenient, so day 30 of February rolls over into March.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new KDBizException(String.format("日期【%s】的格式不是yyyy-MM-dd。", text));
        }
    }
}
