package es.talrelor.utils;

import java.text.SimpleDateFormat;

/**
 * Utilidades comunes.
 */
public class Utils {

    /**
     * Fecha en texto día/mes/año, como "15/01/2024". SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat diaMesAno = new SimpleDateFormat("dd/MM/yyyy");
}
