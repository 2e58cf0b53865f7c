/*
 * Describes one local file for a form upload. The constructor splits the name after the last slash
 * from the path, creates a File, picks a MIME type from the extension and records the length once.
 * The MIME lookup walks extensionNames and returns the entry at the same index in contentTypes, or
 * "application/zip" when nothing matches. getSendScale turns the sendByte counter into a
 * percentage of that recorded length.
 */
package com.zenvarex.roadqu.core;

import java.io.File;
import java.io.Serializable;

public class FormFile implements Serializable {

    /**
     * Extensions are compared exactly and case-sensitively with the text after the path's last
     * dot. Position in this array is the only link to a MIME type, so an entry added here needs
     * one at the same index in contentTypes.
     */
    private String[] extensionNames = {"ai", "aif",   "aifc",          "aiff",      "asc",    "au",      "avi",
            "bcpio",
            "bin",  "bmp",           "cdf",       "class",    "cpio",   "cpt",     "csh",     "css",     "dcr", "dir",
            "djv",  "djvu",          "dll",       "dms",      "doc",    "dvi",     "dxr",     "eps",     "etx", "exe",
            "ez",   "gif",           "gtar",      "hdf",      "hqx",    "htm",     "html",    "ice",     "ief", "iges",
            "igs",  "jpe",           "jpeg",      "jpg",      "js",     "kar",     "latex",   "lha",     "lzh", "m3u",
            "man",  "me",            "mesh",      "mid",      "midi",   "mif",     "mov",     "movie",   "mp2", "mp3",
            "mpe",  "mpeg",          "mpg",       "mpga",     "ms",     "msh",     "mxu",     "nc",      "oda", "pbm",
            "pdb",  "pdf",           "pgm",       "pgn",      "png",    "pnm",     "ppm",     "ppt",     "ps",  "qt",
            "ra",   "ram",           "ras",       "rgb",      "rm",     "roff",    "rpm",     "rtf",     "rtx", "sgm",
            "sgml", "sh",            "shar",      "silo",     "sit",    "skd",     "skm",     "skp",     "skt", "smi",
            "smil", "snd",           "so",        "spl",      "src",    "sv4cpio", "sv4crc",  "swf",     "t",   "tar",
            "tcl",  "tex",           "texi",      "texinfo",  "tif",    "tiff",    "tr",      "tsv",     "txt", "ustar",
            "vcd",  "vrml",          "wav",       "wbmp",     "wbxml",  "wml",     "wmlc",    "wmls",    "wmlsc",
            "wrl",  "xbm",           "xht",       "xhtml",    "xls",    "xml",     "xpm",     "xsl",     "xwd", "xyz",
            "zip",  ".amr"};
    /**
     * Read once in the constructor. Later changes to the file on disk do not update it, so
     * progress stays relative to the size at construction.
     */
    private long fileLength;
    /**
     * Read by index from getContentType. Repeated values occur where several extensions share a
     * type, e.g. "image/jpeg" at the positions of jpe, jpeg and jpg.
     */
    private String[] contentTypes =
                new String[]{"application/postscript", "audio/x-aiff", "audio/x-aiff", "audio/x-aiff",       "text/plain",       "audio/basic",  "video/x-msvideo",           "application/x-bcpio",
                        "application/octet-stream",          "image/bmp",         "application/x-netcdf",     "application/octet-stream",   "application/x-cpio",   "application/mac-compactpro",   "application/x-csh",    "text/css",         "application/x-director",            "application/x-director",          "image/vnd.djvu",           "image/vnd.djvu",
                        "application/octet-stream",   "application/octet-stream",        "application/msword",       "application/x-dvi",        "application/x-director",           "application/postscript",        "text/x-setext",        "application/octet-stream",  "application/andrew-inset",          "image/gif",                 "application/x-gtar",         "application/x-hdf",                "application/mac-binhex40",   "text/html",             "text/html",             "x-conference/x-cooltalk",    "image/ief",      "model/iges",               "model/iges",                "image/jpeg",           "image/jpeg",      "image/jpeg",          "application/x-javascript",   "audio/midi",            "application/x-latex",               "application/octet-stream",                "application/octet-stream",      "audio/x-mpegurl",         "application/x-troff-man",           "application/x-troff-me",       "model/mesh",         "audio/midi",               "audio/midi",               "application/vnd.mif",           "video/quicktime",        "video/x-sgi-movie",           "audio/mpeg",             "audio/mpeg",               "video/mpeg",              "video/mpeg",        "video/mpeg",       "audio/mpeg",           "application/x-troff-ms",             "model/mesh",               "video/vnd.mpegurl",               "application/x-netcdf",          "application/oda",              "image/x-portable-bitmap", "chemical/x-pdb", "application/pdf",    "image/x-portable-graymap",      "application/x-chess-pgn",       "image/png",             "image/x-portable-anymap",      "image/x-portable-pixmap",      "application/vnd.ms-powerpoint",           "application/postscript",          "video/quicktime",   "audio/x-realaudio",      "audio/x-pn-realaudio",     "image/x-cmu-raster",      "image/x-rgb",      "audio/x-pn-realaudio",      "application/x-troff",                   "audio/x-pn-realaudio-plugin",      "text/rtf",         "text/richtext",         "text/sgml",     "text/sgml",       "application/x-sh",      "application/x-shar",          "model/mesh",        "application/x-stuffit",                    "application/x-koan",         "application/x-koan",         "application/x-koan",         "application/x-koan",           "application/smil",       "application/smil",         "audio/basic",         "application/octet-stream",      "application/x-futuresplash",                   "application/x-wais-source",       "application/x-sv4cpio",      "application/x-sv4crc",   "application/x-shockwave-flash",          "application/x-troff",            "application/x-tar",            "application/x-tcl",            "application/x-tex",    "application/x-texinfo",   "application/x-texinfo",      "image/tiff",     "image/tiff",            "application/x-troff",                 "text/tab-separated-values",             "text/plain",    "application/x-ustar",        "application/x-cdlink",       "model/vrml",   "audio/x-wav",     "image/vnd.wap.wbmp",     "application/vnd.wap.wbxml",            "text/vnd.wap.wml",          "application/vnd.wap.wmlc",                   "text/vnd.wap.wmlscript",       "application/vnd.wap.wmlscriptc",            "model/vrml",               "image/x-xbitmap",               "application/xhtml+xml",     "application/xhtml+xml",    "application/vnd.ms-excel", "text/xml",           "image/x-xpixmap",      "text/xml",    "image/x-xwindowdump",      "chemical/x-xyz",    "application/zip"};
    public String contentType;
    public String fileName;
    /**
     * The path exactly as given, used both to build file and to derive the extension.
     */
    public String fileFullName;
    /**
     * Bytes sent so far. Nothing in this class writes it, and getSendScale is its only reader
     * here.
     */
    public int sendByte;

    public int getSendScale() {
        // The cast to long keeps sendByte * 100 from overflowing int before the division. For
        // example, 512 bytes sent of 2048 gives 51200 / 2048 = 25. A fileLength of 0 (an empty or
        // missing file) gives 0.
        return fileLength == 0 ? 0 : (int) ((long) sendByte * 100 / fileLength);
    }

    public File file;
    public String formName;

    public FormFile(String inputPath, String formName) {
        fileFullName = inputPath;
        // "/sdcard/docs/photo.jpg" gives "photo.jpg". A path with no slash is kept whole, since
        // lastIndexOf returns -1 and -1 + 1 is 0.
        fileName = inputPath.substring(inputPath.lastIndexOf("/") + 1);
        this.formName = formName;
        file = new File(fileFullName);
        // Must come after fileFullName is assigned, because getContentType reads that field.
        // Called earlier, the substring call would throw a NullPointerException.
        contentType = getContentType();

        // File.length() returns 0 for a missing file, for which getSendScale gives 0.
        fileLength = file.length();
    }

    private String getContentType() {
        // For "/sdcard/docs/photo.jpg" this is "jpg", and "backup.tar.gz" gives "gz", so only the
        // final suffix counts. A path with no dot yields the whole path.
        String extension = fileFullName.substring(fileFullName.lastIndexOf(".") + 1);
        for (int i = 0, n = extensionNames.length; i < n; i++) {
            // The first match wins and equals is case-sensitive, so "JPG" does not match "jpg".
            if (extensionNames[i].equals(extension)) {
                return contentTypes[i];
            }
        }

        // Unlisted or differently cased extensions, and paths without a dot, all end up here.
        return "application/zip";
    }
}
