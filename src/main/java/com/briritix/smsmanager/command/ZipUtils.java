package com.briritix.smsmanager.command;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtils {

    /**
     * An empty password gives an unprotected archive. Every exception, including one for a null
     * password, is only printed, so the caller cannot tell whether an archive was written.
     */
    public static void zip(String pathToZip, String zipFilePath, String password){
        try {
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            // password-protect the archive when a password is given
            if (password.length() > 0){
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParameters.setPassword(password);
            }

            //the zip file that will be created
            ZipFile zipFile = new ZipFile(zipFilePath);


            File fileToAdd = new File(pathToZip);

            // A path that is neither file nor directory, such as a missing one, adds nothing.
            if (fileToAdd.isFile()){
                //adding a file to the zip file with the parameters passed zipParameters
                zipFile.addFile(fileToAdd, zipParameters);
            }
            else if (fileToAdd.isDirectory()){
                //adding a folder to the zip file with the parameters passed zipParameters
                zipFile.addFolder(fileToAdd, zipParameters);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The password is only applied when the check on the archive is true; failures are printed,
     * not thrown.
     */
    public static void unzip(String zipFilePath, String extractPath, String password){
        try{
            //initiate the zip file with the zip file path
            ZipFile zipFile = new ZipFile(zipFilePath);

            //supply the password when the archive needs one
            if (zipFile.isEncrypted()){
                zipFile.setPassword(password);
            }

            //extract the file to the path passed in
            zipFile.extractAll(extractPath);

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
