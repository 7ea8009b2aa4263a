/*
 * Stand-in for the RootTools library (no registry serves it): only the member this app calls,
 * written for this project. It asks su for a root shell and reports whether root was given.
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RootTools {

    /**
     * @return true if su runs "id" as user 0
     */
    public static boolean isAccessGiven() {
        try {
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            stdin.write("id\nexit\n".getBytes("UTF-8"));
            stdin.close();
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean root = false;
            String line;
            while ((line = stdout.readLine()) != null) {
                root |= line.startsWith("uid=0(");
            }
            process.waitFor();
            return root;
        } catch (Exception e) {
            return false;
        }
    }
}
