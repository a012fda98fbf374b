package com.dalnovan.file;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

class MimeIntentHelper {
    /**
     * Scans backward for the last dot but never checks index 0, so ".profile" has no extension; a
     * trailing dot as in "name." also gives an empty string, while "archive.tar.gz" gives "gz".
     */
    private String getFileExtension(String filename) {
        int lastDot = -1;
        String extension = "";

        for (int i = filename.length() - 1; i > 0; i--) {
            if (filename.charAt(i) == '.') {
                lastDot = i;
                break;
            }
        }

        if (lastDot != -1 && lastDot + 1 < filename.length()) {
            extension = filename.substring(lastDot + 1);
        }

        return extension;
    }

    /**
     * Always calls setDataAndType exactly once, so any type already on launchIntent is replaced.
     */
    protected void applyMimeType(Uri uri, File file, Intent launchIntent) {
        String fileName = file.getName();
        // Root-locale lower-casing keeps matching independent of the device language, so "JPG"
        // always becomes "jpg".
        String fileExtension = getFileExtension(fileName).toLowerCase(Locale.ROOT);

        switch (fileExtension) {

            // audio
            case "wav":
                launchIntent.setDataAndType(uri, "audio/wav");
                break;

            case "mp3":
                launchIntent.setDataAndType(uri, "audio/mpeg");
                break;

            case "mid":
                launchIntent.setDataAndType(uri, "audio/mid");
                break;

            case "ogg":
                launchIntent.setDataAndType(uri, "audio/ogg");
                break;

            case "aif":
                launchIntent.setDataAndType(uri, "audio/aif");
                break;

            case "flac":
                launchIntent.setDataAndType(uri, "audio/flac");
                break;

            case "wma":
                launchIntent.setDataAndType(uri, "audio/wma");
                break;

            // video
            case "avi":
                launchIntent.setDataAndType(uri, "video/avi");
                break;

            case "mp4":
                launchIntent.setDataAndType(uri, "video/mp4");
                break;

            case "mpg":
                launchIntent.setDataAndType(uri, "video/mpeg");
                break;

            case "mpeg":
                launchIntent.setDataAndType(uri, "video/mpeg");
                break;

            case "mov":
                launchIntent.setDataAndType(uri, "video/quicktime");
                break;

            case "3gp":
                launchIntent.setDataAndType(uri, "video/3gpp");
                break;

            case "wmv":
                launchIntent.setDataAndType(uri, "video/wmv");
                break;

            // image
            case "png":
                launchIntent.setDataAndType(uri, "image/png");
                break;

            case "jpg":
                launchIntent.setDataAndType(uri, "image/jpeg");
                break;

            case "jpeg":
                launchIntent.setDataAndType(uri, "image/jpeg");
                break;

            case "bmp":
                launchIntent.setDataAndType(uri, "image/bmp");
                break;

            case "gif":
                launchIntent.setDataAndType(uri, "image/gif");
                break;

            case "tif":
                launchIntent.setDataAndType(uri, "image/tif");
                break;

            // text
            case "txt":
                launchIntent.setDataAndType(uri, "text/plain");
                break;

            case "doc":
                launchIntent.setDataAndType(uri, "application/msword");
                break;

            case "docx":
                launchIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                break;

            case "pdf":
                launchIntent.setDataAndType(uri, "application/pdf");
                break;

            case "rtf":
                launchIntent.setDataAndType(uri, "application/rtf");
                break;

            // presentation
            case "ppt":
                launchIntent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;

            case "pptx":
                launchIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
                break;

            // spreadsheet
            case "xls":
                launchIntent.setDataAndType(uri, "application/vnd.ms-excel");
                break;

            case "xlsx":
                launchIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                break;

            // others
            case "html":
                launchIntent.setDataAndType(uri, "text/html");
                break;

            case "xml":
                launchIntent.setDataAndType(uri, "application/xml");
                break;

            case "apk":
                launchIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                break;

            default:
                launchIntent.setDataAndType(uri, "*/*");
                break;
        }
    }
}
