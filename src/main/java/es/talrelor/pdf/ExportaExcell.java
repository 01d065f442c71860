/*
 * Writes lists of row values to a streaming .xlsx file under a grey bold header row. It also
 * post-processes the first sheet of an existing workbook, turning text cells into dates or
 * numbers. In colour mode (total == -1), postProcessXLS asks creaEstilos for three styles per
 * distinct style string in lineas and looks them up through poneColores keys, with one lineas
 * entry per data row. creaEstilos reads the workbook's HSSF palette, so colour mode needs an .xls
 * workbook.
 */
package es.talrelor.pdf;

import es.talrelor.utils.Utils;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportaExcell {

    /**
     * Shared by every export on this instance; SimpleDateFormat holds mutable state, so one
     * instance should not serve concurrent calls.
     */
    SimpleDateFormat formatofecha = new SimpleDateFormat("dd/MM/yyyy");

    public  void  listaObjetosToExcell(List<List<Object>> listaobj, String[] titulos, String nombrehoja, String nombreExcell) throws IOException {
        final String FONT_NAME = "Arial";

        SXSSFWorkbook book = new SXSSFWorkbook(1000); // keep 1000 rows in memory, exceeding rows will be flushed to disk

        CellStyle numberStyle = book.createCellStyle();
        CellStyle integerStyle = book.createCellStyle();
        DataFormat format = book.createDataFormat();
        integerStyle.setDataFormat(format.getFormat("#,##0"));
        numberStyle.setDataFormat(format.getFormat("#,##0.00"));

        CellStyle dateStyle = book.createCellStyle();
        dateStyle.setDataFormat(format.getFormat("dd/MM/yyyy"));

        SXSSFSheet sheet = book.createSheet(nombrehoja);
        //User sheet of SXSSF
        SXSSFRow row = sheet.createRow(0);
        // Each title gets its own bold Arial font and grey-filled style, made anew for every
        // column.
        for (int c = 0; c < titulos.length; c++) {
            Cell celda = row.createCell(c);

            Font font = sheet.getWorkbook().createFont();
            font.setFontName(FONT_NAME);
            font.setBold(true);
            CellStyle style = sheet.getWorkbook().createCellStyle();
            style.setFont(font);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            celda.setCellStyle(style);
            celda.setCellValue(titulos[c]);

        }

        int filaInicio = 1;
        // One style serves every Double, Float and BigDecimal cell; each sets the same built-in
        // two-decimal format, so sharing it is consistent.
        CellStyle style = sheet.getWorkbook().createCellStyle();//Create style
        for (int i = 0; i < listaobj.size(); i++) {
            List<Object> objetolistafila = listaobj.get(i);
            row = sheet.createRow(filaInicio);
            filaInicio++;
            // Columns follow the titles, so each row list needs at least titulos.length entries or
            // get throws IndexOutOfBoundsException; extra entries are ignored and a null leaves
            // the cell blank.
            for (int c = 0; c < titulos.length; c++) {
                Cell celda = row.createCell(c);
                if (objetolistafila.get(c) != null) {
                    if (objetolistafila.get(c) instanceof Double) {
                        style.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));
                        celda.setCellStyle(style);
                        celda.setCellValue(Double.parseDouble(objetolistafila.get(c).toString()));
                    } else if (objetolistafila.get(c) instanceof Float) {
                        style.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));
                        celda.setCellStyle(style);
                        celda.setCellValue(Float.parseFloat(objetolistafila.get(c).toString()));
                    } else if (objetolistafila.get(c) instanceof BigDecimal) {
                        style.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));
                        celda.setCellStyle(style);
                        celda.setCellValue(new BigDecimal(objetolistafila.get(c).toString()).doubleValue());
                    } else if (objetolistafila.get(c) instanceof Integer) {
                        celda.setCellValue(new BigDecimal(objetolistafila.get(c).toString()).intValue());
                    } else if (objetolistafila.get(c) instanceof Date) {
                        try {
                            celda.setCellValue(formatofecha.format(objetolistafila.get(c)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("Es fecha con error");
                            celda.setCellValue(String.valueOf(objetolistafila.get(c)));

                        }
                    } else {
                        try {
                            // Other values become String.valueOf text with each ';' turned into an
                            // apostrophe, e.g. "a;b" becomes "a'b".
                            celda.setCellValue(String.valueOf(objetolistafila.get(c)).replaceAll(";", "'"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // An IOException opening or writing the file is only printed, so the method returns
        // without a file; the finally block still closes the workbook.
        try (FileOutputStream outputStream = new FileOutputStream(nombreExcell)) {
            book.write(outputStream);
            outputStream.close();
            System.out.println("Fichero generado");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            book.close();
        }
    }

    /**
     * Keys "1", "2" and "3" plus a style string hold its two-decimal, four-decimal and dd-MM-yyyy
     * variants, which share one font and fill; duplicates in lineas yield one set. The
     * HSSFWorkbook cast throws ClassCastException for any other workbook type.
     */
    private static Map<String, CellStyle> creaEstilos(Workbook wb, List<String> lineas) {

        Map<String, CellStyle> ret = new HashMap<>();

        // list unique combinations
        List<String> estilos = new ArrayList<>();

        // Keeps first occurrences in their original order.
        for (String cada : lineas) {
            if (estilos.contains(cada)) {
                continue;
            }
            estilos.add(cada);
        }

        HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
        DataFormat formato = wb.createDataFormat();
        short dosDecimales = formato.getFormat("#,##0.00");
        short cuatroDecimales = formato.getFormat("#,##0.0000");
        short fecha = formato.getFormat("dd-MM-yyyy");

        // Now we have to check which styles to create
        for (String estilo : estilos) {
            CellStyle style = wb.createCellStyle();
            CellStyle style4 = wb.createCellStyle();
            style.setDataFormat(dosDecimales);
            style4.setDataFormat(cuatroDecimales);
            CellStyle stylef = wb.createCellStyle();
            stylef.setDataFormat(fecha);
            // Pairs look like "color:#FF0000;font-weight:bold"; names must match exactly and only
            // values are trimmed, so a space after ';' hides the next name, and a matched name
            // without ':' throws ArrayIndexOutOfBoundsException.
            String trozos[] = estilo.split(";");
            HSSFColor hcolor = null;
            HSSFColor hcolorBack = null;
            Font font = wb.createFont();
            boolean bold = false;
            // CReate the style here
            for (String propiedad : trozos) {
                String[] par = propiedad.split(":");
                if (par[0].equals("color")) {
                    // findSimilarColor picks the nearest colour already in the palette; a white
                    // background sets no fill at all.
                    Color color = Color.decode(par[1].trim());
                    hcolor = palette.findSimilarColor(color.getRed(), color.getGreen(), color.getBlue());
                }
                if (par[0].equals("background-color")) {
                    Color color = Color.decode(par[1].trim());
                    if (!color.equals(Color.WHITE)) {
                        hcolorBack = palette.findSimilarColor(color.getRed(), color.getGreen(), color.getBlue());
                    }
                }
                if (par[0].equals("font-weight") && par[1].trim().equals("bold")) {
                    bold = true;
                }
            }
            if (hcolor != null) {
                font.setColor(hcolor.getIndex());
            }
            font.setBold(bold);
            if (hcolorBack != null) {
                style.setFillForegroundColor(hcolorBack.getIndex());
                style4.setFillForegroundColor(hcolorBack.getIndex());
                stylef.setFillForegroundColor(hcolorBack.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style4.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                stylef.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            style.setFont(font);
            style4.setFont(font);
            stylef.setFont(font);
            // add style to the map of style, using the prefix
            ret.put("1" + estilo, style);
            ret.put("2" + estilo, style4);
            ret.put("3" + estilo, stylef); // date
        }

        return ret;
    }

    /**
     * Example: "2" and "color:#000000" give the key "2color:#000000".
     */
    private static String poneColores(String cual, String linea) {
        return cual + linea;
    }

    public static void postProcessXLS(Object document, int total, List<String> lineas) {
        // Parsing follows the JVM default locale, so whether ',' is a decimal or grouping
        // separator depends on where this runs.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

        Workbook wb = (Workbook) document;
        Sheet sheet = wb.getSheetAt(0);
        CellStyle style0 = null; // head

        // Create the needed styles in workbook. 1->two decimals 2->four decimals 3->date
        CellStyle style = wb.createCellStyle();
        CellStyle style4 = wb.createCellStyle();
        DataFormat formato = wb.createDataFormat();
        short dosDecimales = formato.getFormat("#,##0.00");
        short cuatroDecimales = formato.getFormat("#,##0.0000");
        style.setDataFormat(dosDecimales);
        style4.setDataFormat(cuatroDecimales);
        short fecha = formato.getFormat("dd-MM-yyyy");
        CellStyle stylef = wb.createCellStyle();
        stylef.setDataFormat(fecha);

        int j = 0; // lines
        // here we need to have another map to store style
        Map<String, CellStyle> estilosColor = null;

        // Any other total skips colouring: estilosColor stays null, lineas is never read and the
        // header keeps its style.
        if (total == -1) {
            estilosColor = creaEstilos(wb, lineas); // create needed styles
            style0 = wb.createCellStyle();
            style0.setFillForegroundColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
            style0.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font font = wb.createFont();
            font.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
            font.setBold(true);
            style0.setFont(font);
        }
        // Iteration skips absent rows, so j counts existing rows; a gap shifts which lineas entry
        // later rows receive.
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (j > 0) {
                    // If column is float or integer digits>4 use format
                    // from Locale
                    try {
                        // getStringCellValue throws IllegalStateException on numeric cells, which
                        // no handler here catches; blank cells give "" and end in the no-comma
                        // path.
                        String valor = cell.getStringCellValue();
                        // Text with '/' goes straight to the number path and stays text unless it
                        // has a comma; only hyphen-separated values reach the date parser, with
                        // '-' rewritten to '/'.
                        if (valor.contains("/")) {
                            throw new ParseException("", 0); // skip date parsing
                        }
                        Date dia = Utils.diaMesAno.parse(cell.getStringCellValue().replaceAll("-", "/"));
                        cell.setCellValue(dia);
                        cell.setCellStyle(stylef);
                        if (total == -1) {
                            cell.setCellStyle(estilosColor.get(poneColores("3", lineas.get(j - 1)))); // cellstyle
                        }
                    } catch (ParseException ex) {
                        // Only text with a comma is tried as a number; if parsing fails the cell
                        // keeps its text and gets no style, even in colour mode.
                        if (cell.getStringCellValue().contains(",")) {
                            try {
                                String[] trozos = cell.getStringCellValue().split(",");
                                Number numero = format.parse(cell.getStringCellValue());
                                cell.setCellValue(numero.doubleValue());
                                // Exactly four digits after the first comma choose four decimals,
                                // e.g. "12,3456" gives trozos[1] = "3456"; "1,5" gets two.
                                if (trozos.length > 1 && trozos[1].length() == 4) {
                                    cell.setCellStyle(style4);
                                    if (total == -1) {
                                        cell.setCellStyle(estilosColor.get(poneColores("2", lineas.get(j - 1))));
                                    }
                                } else {
                                    cell.setCellStyle(style);
                                    if (total == -1) {
                                        cell.setCellStyle(estilosColor.get(poneColores("1", lineas.get(j - 1))));
                                    }
                                }

                            } catch (ParseException e) {
                            }
                        } else {
                            // Text that is neither a date nor a number stays text but takes the
                            // row's two-decimal variant for its font and fill.
                            if (total == -1) {
                                cell.setCellStyle(estilosColor.get(poneColores("1", lineas.get(j - 1))));
                            }
                        }
                    }
                } else {
                    // header row
                    if (total == -1) {
                        // Black fill with white bold text, applied only in colour mode.
                        cell.setCellStyle(style0);
                    }
                }

            } // end cells
            // Advances after each row so that only the first existing row counts as the header.
            j++;
        } // end row
    }
}
