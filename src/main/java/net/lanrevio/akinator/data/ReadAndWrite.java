/*
 * Stores and reads small text files in the app's private file area, using "0" for empty or missing
 * content. WriteAFile replaces a file's whole content, and ReadAFile creates a missing file
 * through it.
 */
package net.lanrevio.akinator.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ReadAndWrite {

    public void WriteAFile(Context context, String name_file, String data)
    {
		OutputStreamWriter osw = null;
		FileOutputStream fOut = null;
        try
        {
        	// MODE_PRIVATE truncates the file, so it holds only data afterwards; any failure is
        	// swallowed.
        	fOut = context.openFileOutput(name_file, Context.MODE_PRIVATE);
        	osw = new OutputStreamWriter(fOut);
        	osw.write(data);
        	osw.flush();
        } 
        catch (Exception e) { } 
        finally
        {
        	try 
        	{ 
        		if (osw != null) osw.close();
        		if (fOut != null) fOut.close();
        	} 
        	catch (IOException ioe) { }
        }
    }

	public String ReadAFile(Context context, String name_file)
	{
		int taille = 255;
		char[] inputBuffer = new char[taille];
		String data = null;
		try
		{
			FileInputStream fIn = context.openFileInput(name_file);
			InputStreamReader isr = new InputStreamReader(fIn);
			// A single read of at most 255 chars, so longer content is cut at that length.
			int nbRead = isr.read(inputBuffer);
			isr.close();
			
			if (-1 != nbRead) data = new String(inputBuffer, 0, nbRead);
			// An empty file leaves data null, so this check throws and the generic catch returns
			// "0". Content that is exactly "null" or holds an "À" also becomes "0".
			if((data.indexOf("null") != -1 && data.length() == "null".length()) || data.indexOf("À") != -1 || data.length() == 0) data = "0";
		}
		catch (FileNotFoundException e) 
		{
			// A missing file is created holding "0" and read again, so the first call returns "0".
			// When it could not be created, "0" is returned without reading.
			WriteAFile(context, name_file, "0");
			data = context.getFileStreamPath(name_file).exists() ? ReadAFile(context, name_file) : "0";
		} 
		catch (Exception e) 
		{ 
			data = "0";
		} 
		return data;
	}
}
