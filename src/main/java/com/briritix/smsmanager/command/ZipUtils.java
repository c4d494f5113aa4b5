package com.briritix.smsmanager.command;

import java.io.File;

import net.a.a.e.m;

public class ZipUtils {

    /**
     * An empty password gives an unprotected archive. Every exception, including one for a null
     * password, is only printed, so the caller cannot tell whether an archive was written.
     */
    public static void zip(String pathToZip, String zipFilePath, String password){
        try {
            m zipParameters = new m();
            zipParameters.a(8); // set compression method to deflate compression
            zipParameters.c(5);

            // password-protect the archive when a password is given
            if (password.length() > 0){
                zipParameters.a(true);
                zipParameters.b(99);
                zipParameters.d(3);
                zipParameters.a(password);
            }

            //the zip file that will be created
            net.a.a.a.c zipFile = new net.a.a.a.c(zipFilePath);


            File fileToAdd = new File(pathToZip);

            // A path that is neither file nor directory, such as a missing one, adds nothing.
            if (fileToAdd.isFile()){
                //adding a file to the zip file with the parameters passed zipParameters
                zipFile.a(fileToAdd, zipParameters);
            }
            else if (fileToAdd.isDirectory()){
                //adding a folder to the zip file with the parameters passed zipParameters
                zipFile.b(fileToAdd, zipParameters);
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
            net.a.a.a.c zipFile = new net.a.a.a.c(zipFilePath);

            //supply the password when the archive needs one
            if (zipFile.a()){
                zipFile.b(password);
            }

            //extract the file to the path passed in
            zipFile.a(extractPath);

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
}
