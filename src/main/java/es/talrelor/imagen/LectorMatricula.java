/*
 * Reads an image file, crops a fixed band where the plate is expected, doubles its size and greys
 * it, then runs Tesseract in single-line LSTM mode limited to capital letters, digits, hyphen and
 * space. buscarMatricula then extracts the first national or provincial plate pattern from that
 * text. extraerTexto also saves the full image, the crop and the processed image as PNG files in
 * the working directory, overwriting them on each run.
 */
package es.talrelor.imagen;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;

/**
 * Lector de matrículas: recorte de zona y preprocesamiento para OCR.
 */
public class LectorMatricula {

    /**
     * Four digits, an optional whitespace, then three letters from B–D, F–H, J–N, P–T and V–Z, so
     * vowels never match the letter part, e.g. "1234 BCD" or "1234BCD".
     */
    private static final Pattern NACIONAL = Pattern.compile("[0-9]{4}\\s?[B-DF-HJ-NP-TV-Z]{3}", Pattern.CASE_INSENSITIVE);
    /**
     * One or two letters, four digits and one or two letters joined by hyphens, e.g. "M-1234-AB";
     * the hyphen in the OCR whitelist lets this form survive recognition.
     */
    private static final Pattern PROVINCIAL = Pattern.compile("[A-Z]{1,2}-[0-9]{4}-[A-Z]{1,2}", Pattern.CASE_INSENSITIVE);

    public static String extraerTexto(String rutaImagen) throws Exception {
        ITesseract tesseract = new Tesseract();
        tesseract.setDatapath("/usr/share/tesseract/tessdata");
        tesseract.setLanguage("spa");
        tesseract.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SINGLE_LINE);
        tesseract.setOcrEngineMode(ITessAPI.TessOcrEngineMode.OEM_LSTM_ONLY);

        tesseract.setTessVariable(
                "tessedit_char_whitelist",
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789- "
        );
        // ImageIO.read returns null when no reader recognizes the file, and the crop then throws
        // NullPointerException.
        BufferedImage original = ImageIO.read(new File(rutaImagen));

        // Recortar sólo el área donde está la matrícula
        BufferedImage recorte = recortarMatricula(original);

        // Preprocesar: escala y gris
        BufferedImage procesada = preprocesar(recorte);

        ImageIO.write(original, "png", new File("debug_recorte1.png"));

        ImageIO.write(recorte, "png", new File("debug_recorte.png"));
        ImageIO.write(procesada, "png", new File("debug_procesada.png"));

        // Ejecutar OCR
        return tesseract.doOCR(procesada).trim().toUpperCase();
    }

    /**
     * Recorta la zona de la matrícula de la imagen original.
     */
    private static BufferedImage recortarMatricula(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The box starts at 16% of the width and 47% of the height and spans 83% by 13%, so it
        // ends at 99% and 60% and stays inside the image; 1000x800 gives x=160, y=376, 830x104.
        // getSubimage shares pixels with the original.
        int x = (int) (w * 0.16);
        int y = (int) (h * 0.47);
        int ancho = (int) (w * 0.83);
        int alto = (int) (h * 0.13);
        return img.getSubimage(x, y, ancho, alto);
    }

    private static BufferedImage preprocesar(BufferedImage img) throws Exception {
        // Each side doubles, e.g. an 830x104 crop becomes 1660x208; drawing the RGB copy into the
        // TYPE_BYTE_GRAY image below does the grey conversion.
        int w = img.getWidth() * 2;
        int h = img.getHeight() * 2;

        // getScaledInstance devuelve un Image, mejor manejarlo dentro de un grafo TYPE_INT_RGB
        Image scaled = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        BufferedImage tmp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = tmp.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(scaled, 0, 0, null);
        g2.dispose();

        // Convertir a escala de grises

        BufferedImage gris = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g3 = gris.createGraphics();
        g3.drawImage(tmp, 0, 0, null);
        g3.dispose();

        return gris;
    }

    /**
     * Busca patrón de matrícula en el texto OCR.
     */
    public static String buscarMatricula(String texto) {
        // The national form wins when both appear; null means neither matched.
        Matcher m = NACIONAL.matcher(texto);
        if (m.find()) {
            return m.group().trim();
        }
        m = PROVINCIAL.matcher(texto);
        if (m.find()) {
            return m.group().trim();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        String textoOCR = extraerTexto(args.length > 0 ? args[0] : "/home/usuario/000015754.jpg");
        System.out.println("Texto OCR bruto: " + textoOCR);
        String matricula = buscarMatricula(textoOCR);
        if (matricula != null) {
            System.out.println("Matrícula detectada: " + matricula);
        } else {
            System.out.println("No se encontró ninguna matrícula válida");
        }
    }
}
