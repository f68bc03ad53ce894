package com.qualcomm.vuforia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for a Vuforia dataset: the names of the image targets its .xml file lists.
 */
public class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_APP = 0;
        public static final int STORAGE_APPRESOURCE = 1;
        public static final int STORAGE_ABSOLUTE = 2;
    }

    final List<String> names = new ArrayList<String>();

    /**
     * The storageType argument is ignored and the path is read as a plain file, whereas Vuforia
     * resolves the path by its storage type.
     */
    public boolean load(String path, int storageType) {
        try {
            String xml = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
            Matcher m = Pattern.compile("<ImageTarget[^>]*\\sname=\"([^\"]+)\"").matcher(xml);
            while (m.find()) {
                names.add(m.group(1));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
