/*
 * Makes a display copy of an HTML file. The copy's path replaces every match of the HTML extension
 * constant in the absolute path with NTML, and a style block adding 50px top and bottom body
 * margins is appended to the copy's end.
 */
package com.nd.android.note.business;

import com.nd.android.common.FileFun;
import com.nd.android.note.common.Const;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class HtmlPro {
	
	/**
	 * 将Html文件修改后存于新的文件中，并返回该文件对象
	 * @param file  原始文件
	 * @return 修改后文件对象
	 */
	static public  File  HandleHTMLView(File file)
	{
		FileWriter sw = null;
		File jumpFile = new File(file.getAbsolutePath().replace(Const.FILE_EXT.HTML, "NTML"));
		try {
			FileFun.CopyFile(file, jumpFile);
			
			// Opened in append mode so the style follows the copied content; on an IOException the
			// File is still returned.
			sw = new FileWriter(jumpFile,true);
			String AddString = "<style>body{margin-top:50px;margin-bottom:50px;}</style>";
			sw.write(AddString);
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			if(sw != null)
			{
				try {
					sw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return jumpFile;
	}
}
