/*
 * Stores small text blobs under hidden file names, keeping one copy in the public DCIM directory
 * and one in the app's internal files directory. Each group of Load, IsFileExists and Save methods
 * works on one name: a dot plus the package name, .info, or .info_2. Reads prefer the DCIM copy
 * and fall back to the internal one, saves write both copies, and every I/O error is printed
 * rather than thrown.
 */
package com.zaldaria.tools;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HackStorage
{
	public String LoadByBundle(Activity a)
    {
		// For example, package com.example.game gives the file name .com.example.game.
		String fileName = "." + a.getPackageName();
    	return LoadInternal(fileName, a);
    }

    public boolean IsFileExistsByBundle(Activity a)
    {
    	String fileName = "." + a.getPackageName();
        return IsFileExistsInternal(fileName, a);
    }

    public void SaveByBundle(String content, Activity a)
    {
    	String fileName = "." + a.getPackageName();
    	SaveInternal(content, fileName, a);
    }

    public String Load(Activity a)
    {
    	String fileName = ".info";
    	return LoadInternal(fileName, a);
    }
    
    public boolean IsFileExists(Activity a)
    {
    	String fileName = ".info";
        return IsFileExistsInternal(fileName, a);
    }

    public void Save(String content, Activity a)
    {
    	String fileName = ".info";
    	SaveInternal(content, fileName, a);
    }

    public String Load_2(Activity a)
    {
    	String fileName = ".info_2";
    	return LoadInternal(fileName, a);
    }

    public boolean IsFileExists_2(Activity a)
    {
    	String fileName = ".info_2";
        return IsFileExistsInternal(fileName, a);
    }

    public void Save_2(String content, Activity a)
    {
    	String fileName = ".info_2";
    	SaveInternal(content, fileName, a);
    }

    /**
     * Returns the file's lines, each followed by a newline, so a one-line file holding abc comes
     * back as abc plus a newline. Returns an empty string if neither copy can be read.
     */
    private String LoadInternal(String fileName, Activity a)
    {
        String dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    	String filesDirectory = a.getFilesDir().getAbsolutePath();
        BufferedReader br = null;
        String ret = "";
        try
        {
            String str = "";
            StringBuffer buf = new StringBuffer();

            try
            {
            	File file=new File(dcimDirectory, fileName);
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                while ((str = br.readLine()) != null)
                    buf.append(str + "\n");
                ret = buf.toString();
                br.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // fall back to the app's internal files directory
                try
                {
                	// The buffer is reset so that a partial read from DCIM is not mixed into the
                	// fallback result.
                	buf = new StringBuffer();
                	File file=new File(filesDirectory, fileName);
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    while ((str = br.readLine()) != null)
                        buf.append(str + "\n");
                    ret = buf.toString();
                    br.close();
                }                
                catch (Exception e2)
				{e2.printStackTrace();}

            }
            finally
            {
            	if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return ret;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the content with the platform default charset, first to DCIM and then to internal
     * storage; a failure in one location does not stop the other.
     */
    private void SaveInternal(String content, String fileName, Activity a)
    {
        String dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
     
        FileOutputStream fos = null;
        try
        {
            File file=new File(dcimDirectory,fileName);
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // the content is also always written to the app's internal files directory
        String filesDirectory = a.getFilesDir().getAbsolutePath();
        try
        {
        	File file=new File(filesDirectory,fileName);
        	fos = new FileOutputStream(file);
        	fos.write(content.getBytes());
        	fos.flush();
        	fos.close();
        }
        catch (Exception e2)
        {
        	e2.printStackTrace();
        }
        finally
        {
        	if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True if either copy exists; DCIM is checked first.
     */
    private boolean IsFileExistsInternal(String fileName, Activity a)
    {
        String dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String filesDirectory =  a.getFilesDir().getAbsolutePath();
        File file=new File(dcimDirectory,fileName);
        boolean ret = file.exists();
        if (!ret)
        {
        	file=new File(filesDirectory,fileName);
        	ret = file.exists();
        }
        return ret;
    }
}
