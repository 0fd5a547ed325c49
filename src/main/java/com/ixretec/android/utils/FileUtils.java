package com.ixretec.android.utils;

import android.support.annotation.NonNull;

import com.ixretec.android.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {


    /**
     * This method gets the content of parameter file and returns it as byte array.
     * @param sourceFile file containing data to be converted
     * @return byte[] represents file data
     */
    public static byte[] getContentBytes(final File sourceFile) {

        byte[] data;
        int fileSize = (int) sourceFile.length();
        data = new byte[fileSize];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sourceFile))) {
            int bytesRead = buf.read(data, 0, data.length);
            Logger.d("read [%d] bytes from the file", bytesRead);
        }
        catch (FileNotFoundException e) {
            Logger.e("content file not found exception");
            data = null;
        }
        catch (IOException e) {
            Logger.e("IOException for content file");
            data = null;
        }
        return data;
    }

    public static File createFile(final byte[] dataBytes, final String filePath)
    {
        File file = new File(filePath);
        clearExistingFile(file);

        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(dataBytes);
            Logger.d("file [%s] created with size [%d]", filePath, file.length());
        } catch (IOException e) {
            Logger.e("failed to create [%s] from data received from server - [%s]", filePath, e.getMessage());
            file = null;
        }
        return file;
    }

    /**
     * Creates a folder in the given <code>folderPath</code> location. If <code>oldFolderPath</code> exists,
     * it is renamed to <code>folderPath</code> instead. If the <code>folderPath</code> exist, do nothing.
     *
     * @param folderPath new folder path
     * @param oldFolderPath old folder path
     * @return true if everything went well
     */
    public static boolean createFolder(@NonNull final String folderPath, @NonNull String oldFolderPath) {

        boolean result = true;
        File folder = new File(folderPath);
        if (folder.exists()) {
            Logger.d("Folder exist [%s]", folderPath);
        }
        else {
            // check if old folder exist
            File oldFolder = new File(oldFolderPath);
            if (oldFolder.exists()) {
                Logger.d("Old Folder exist [%s] - rename to [%s]", oldFolderPath, folderPath);
                result = oldFolder.renameTo(folder);
            }
            else {
                Logger.d("Folder [%s]", folderPath);
                result = folder.mkdir();
            }
        }


        return result;
    }

    private static void clearExistingFile(final File file) {
        if (file.exists()) {
            if (file.delete()){
                Logger.d("[%s] cleared", file.getAbsolutePath());
            }
            else {
                Logger.e("error clearing [%s]", file.getAbsolutePath());
            }
        }
    }
}
