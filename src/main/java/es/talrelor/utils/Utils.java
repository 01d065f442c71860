package es.talrelor.utils;

import java.text.SimpleDateFormat;

/**
 * Helpers shared by the packages.
 */
public class Utils {

    /**
     * Date text as day/month/year, such as "15/01/2024". SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat diaMesAno = new SimpleDateFormat("dd/MM/yyyy");
}
