package com.nd.android.note.business;
import android.util.Log;

import com.nd.android.common.DES_Short;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.Tea;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.EncryptResult;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

public class MainPro
{
	/*
	 * Convert HTML content to the format that can be edited.
	 */
	public static String ConverToEditFile(InputStream is) throws IOException
	{
		StringBuilder fileContent = new StringBuilder(new String(FileFun.InputStreamToByte(is)));

		int headPosition = fileContent.indexOf("<HEAD");
		if (headPosition == -1)
		{
			headPosition = fileContent.indexOf("<head");
		}

		if (headPosition == -1)
		{
			fileContent
					.insert(
							0,
							"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			fileContent.insert(fileContent.length(), "</body>");
			headPosition = 0;
		}

		fileContent
				.insert(
						headPosition + 6,
						"\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n");

		String rs = ConvertToEditHtml(fileContent);
		return rs;
	}

	// markers inserted into the HTML for editing and removed again on save.
	private static final String scriptStart = "\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n";
	private static final String editableStart = "<span class=\"editable\">", editableEnd = "</span>",
			starFrom = "<div class=\"addbegin\" style=\"background-color:#FEC55E; font-size:16px;margin-bottom:10px;padding:3px\">插入文本...</div>",
			endFrom = "<div class=\"addlast\" style=\"background-color:#FEC55E; font-size:16px;margin-top:10px;padding:3px\">插入文本...</div>"; 

	// convert the content to html.template.
	public static String ConvertToEditHtml(StringBuilder htmlBuff)
	{
		// body start position.
		int indexBodyStart = htmlBuff.indexOf("<BODY") + "<BODY".length();

		if (indexBodyStart - "<body".length() == -1)
		{
			indexBodyStart = htmlBuff.indexOf("<body") + "<body".length();
			if (indexBodyStart - "<body".length() == -1)
			{
				indexBodyStart = htmlBuff.indexOf("</HEAD") + "</HEAD".length();
				if (indexBodyStart - "</HEAD".length() == -1)
				{
					indexBodyStart = htmlBuff.indexOf("</head") + "</head".length();
				}
			}
		}
		indexBodyStart = htmlBuff.indexOf(">", indexBodyStart) + 1;
		htmlBuff.insert(indexBodyStart, starFrom);

		// body end position.
		int indexBodyEnd = htmlBuff.indexOf("</BODY>");
		if (indexBodyEnd == -1)
		{
			indexBodyEnd = htmlBuff.indexOf("</body>");
			if (indexBodyEnd == -1)
			{
				indexBodyEnd = htmlBuff.indexOf("</HTML>");
				if (indexBodyEnd == -1)
				{
					indexBodyEnd = htmlBuff.indexOf("</html>");
				}
			}
		}

		htmlBuff.insert(indexBodyEnd, endFrom);

		// wrap every text run between the two markers into an editable span.
		int pos1 = htmlBuff.indexOf(starFrom) + starFrom.length() - 1;
		while (pos1 < htmlBuff.length())
		{
			int tagEnd = htmlBuff.indexOf(">", pos1);
			if (tagEnd + 1 >= htmlBuff.indexOf(endFrom, pos1))
				break;
			if (htmlBuff.charAt(tagEnd + 1) != '<')
			{
				htmlBuff.insert(tagEnd + 1, editableStart);
				pos1 = htmlBuff.indexOf("<", tagEnd + editableStart.length()+1);
				htmlBuff.insert(pos1, editableEnd);
			}
			else
			{
				pos1 = htmlBuff.indexOf(">", pos1+1);
			}
		}

		return htmlBuff.toString();
	}

	/*
	 * Save the edited content to a temporary file.
	 * 
	 * @htmlFilePath, the filePath of HTML. @noteInfo, the note whose user's document path is removed from the content.
	 * 
	 * @noteFileContent ,the saved html.
	 */
	public static int SaveTemp(NoteInfo noteInfo, String htmlFilePath,
			StringBuilder noteFileContent)
	{
		StringBuilder strToDel = new StringBuilder();
		PubFunction.getNoteDocumentPath(
				GetUserName(noteInfo.user_id), strToDel);

		// because of the file path has no this info,so we add it here.
		strToDel.insert(0, "file://");
		int offset = 0;
		offset = noteFileContent.indexOf(strToDel.toString(), offset);
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(strToDel.toString(), offset);
			noteFileContent.replace(temp, temp+strToDel.length(), "");
			offset = noteFileContent.indexOf(strToDel.toString(), offset);
		}

		try
		{
			FileFun.writeFileData(htmlFilePath, noteFileContent.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return 0;
	}

	public static int SaveEdit(String htmlFilePath,
			StringBuilder noteFileContent, NoteInfo noteInfo,String pwd)
	{
		// delete the insert option.

		int ireturn = 0;

		int offset = noteFileContent.indexOf(starFrom);
		noteFileContent.replace(offset, offset+starFrom.length(), "");
		
		offset = noteFileContent.indexOf(endFrom);
		noteFileContent.replace(offset, offset+endFrom.length(), "");
		
		offset = noteFileContent.indexOf(scriptStart);
		noteFileContent.replace(offset, offset+scriptStart.length(), "");
		
		int startLen = editableStart.length();
		int endLen = editableEnd.length();
		
		offset = noteFileContent.indexOf(editableStart, 0);
		
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(editableStart, offset);
			noteFileContent.replace(temp, temp+startLen, "");
			
			temp= noteFileContent.indexOf(editableEnd, offset);
			if(temp!=-1)
				noteFileContent.replace(temp, temp+endLen, "");
			
			offset = noteFileContent.indexOf(editableStart, offset);
		}
		
		StringBuilder strToDel = new StringBuilder();
		PubFunction.getNoteDocumentPath(
				GetUserName(noteInfo.user_id), strToDel);

		// because of the file path has no this info,so we add it here.
		strToDel.insert(0, "file://");
		offset = noteFileContent.indexOf(strToDel.toString(), offset);
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(strToDel.toString(), offset);
			noteFileContent.replace(temp, temp+strToDel.length(), "");
			offset = noteFileContent.indexOf(strToDel.toString(), offset);
		}

		try
		{
			// save the html, if it is not encrypted note, we just save it;
			if (noteInfo.encrypt_flag != 0)
			{
				if (noteInfo.encrypt_flag == 1)
					ireturn = EncryptItemFileEx(noteFileContent.toString().getBytes(), pwd,
							GlobalVar.getUserinfo().masterKey, htmlFilePath.replace("temp", "document"));
				else if(noteInfo.encrypt_flag == 2)
				{
					ireturn = EncryptItemFile(noteFileContent.toString().getBytes(), pwd,
							GlobalVar.getUserinfo().masterKey, htmlFilePath.replace("temp", "document"));
				}
			}
			else
			{
				FileFun.writeFileData(htmlFilePath, noteFileContent.toString());
			}
		} catch (IOException e)
		{
			Log.v("HTMLSave", htmlFilePath + "save error");
		}

		return ireturn;
	}
	
	static public String ConvertToHTML(ItemInfo iItem)
	{
		
		return ConvertToHTML(iItem,null, null);
	}
	
	static public String ConvertToHTML(ItemInfo iItem,ArrayList<ItemInfo> olstAttachList )
	{

		return ConvertToHTML(iItem, olstAttachList,null);
	}
	
	/*
	 * convert to html file,
	 * param:iItem,noteInfo; olstAttachList, the list of attaches,if null it is loaded by the note id; strContent, the content to be converted.
	 * return: convered string
	 */
	static public String ConvertToHTML(ItemInfo iItem,ArrayList<ItemInfo> olstAttachList,String strContent)
	{
		String strHtmlOfText = PubFunction.getStringFromAssets("htmledit/note_model.html", NoteApp.getAppContext());
		strHtmlOfText = strHtmlOfText.replace("note_content_3154118989863779869",
				strContent == null?FileFun.readStrFromFile(iItem.file_path):strContent);
		ArrayList<ItemInfo> lstAttach = olstAttachList; 
		if ( olstAttachList == null ){
		   lstAttach = _GetItemsByNoteID(iItem.note_id);
		}
		
		StringBuilder strAttach = new StringBuilder();
		strAttach.append(" ");
		int iSize = lstAttach.size();
		int iAttachIndex = 1;
		for (int iAttachCount = 1; iAttachCount < iSize; iAttachCount++)
		{
			ItemInfo iInner = lstAttach.get(iAttachCount);
			if (iInner.user_id<=0)
				iInner.user_id = GlobalVar.getUserinfo().user_id;
			if(OperItemInfo.fileExists(iInner))
			{
			   String strExt = iInner.item_ext.toLowerCase();
			   if (strExt.equals(Const.FILE_EXT.JPG.toLowerCase()) ||
				   strExt.equals(Const.FILE_EXT.PNG.toLowerCase()) ||
				   strExt.equals(Const.FILE_EXT.GIF.toLowerCase()))
			   {
				 // images are shown inline
				 strAttach.append("<DIV>");
				 strAttach.append("<a href=\"").append(iInner.item_id).append(".").append(iInner.item_ext).append("\" >");
				 strAttach.append("<IMG style=\"max-width:100%\" src=\"").append(iInner.item_id.toUpperCase()).append(".").append(iInner.item_ext).append("\" />");
				 strAttach.append("</a>");
				 strAttach.append("</DIV>").append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");
			   }
			   else
			   {    
				  strAttach.append("<a href=\"").append(iInner.item_id).append(".").append(iInner.item_ext).append("\" >");
				  strAttach.append("附件").append(iAttachIndex++).append(".").append(iInner.item_ext).append("</a>").
				            append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");
			   }
			}
		}
		strHtmlOfText = strHtmlOfText.replace("note_attach_3154118989863779869", strAttach.toString());
		
		return strHtmlOfText;
	}
	/**
	 * 将文本笔记转换为HTML笔记
	 * @param iNote   笔记信息
	 * @return 笔记信息的更新结果
	 */
	public static int ConvertTxtToHtml(NoteInfo iNote)
	{
		iNote.note_type = 3;
		iNote.file_ext = Const.FILE_EXT.HTML;
		
		return OperNoteInfo.UpdateNoteInfo(iNote);
	}
	
	/**
	 * 加密
	 * @param pszSrcBuf 未加密的数据
	 * @param strPWD 加密密码
	 * @param MasterKey 主控密钥
	 * @param filePath 加密文件的保存路径
	 * @return 返回值为0表示成功，其他为失败
	 */
	public static int EncryptItemFile(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return EncryptItemFile(pszSrcBuf,bPwd, MasterKey, filePath);
	}

	public static int EncryptItemFile(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		int ireturn = R.string.encrypt_err_process;
		
		File descryptFile = new File(filePath);

		if (pszSrcBuf.length == 0)
		{
			pszSrcBuf = new byte[1];
			pszSrcBuf[0] = 32;
		}

		 byte[] pucWorkKey = TranslateWorkKey(strPWD, MasterKey);

		if (pucWorkKey != null)
		{
			int nLen = pszSrcBuf.length + 8;
			byte[] byTemp = new byte[nLen];

			try
			{
				byTemp = CreateCheckBlock(byTemp);
				if (byTemp == null)
				{
					return R.string.encrypt_err_invalid_param;
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}

			System.arraycopy(pszSrcBuf, 0, byTemp, 8, pszSrcBuf.length);

			EncryptResult result = Tea.encrypt(byTemp, pucWorkKey);
			
			byTemp = result.byteReslut;

			if (result.result&&FileFun.bytesSaveToFile(byTemp, descryptFile))
			{
				ireturn = 0;
			}
		}
		
		return ireturn;
	}
	
	private static byte[] CreateCheckBlock(byte[] byteData) throws NoSuchAlgorithmException
	{
		if (byteData.length < 8)
		{
			byteData = null;
		}
		else
		{

			Random ro = new Random();
			int nRand = ro.nextInt();

			byteData[0] = (byte) nRand;
			byteData[1] = (byte) (nRand >> 8);
			byteData[2] = (byte) (nRand >> 16);
			byteData[3] = (byte) (nRand >> 24);

			String md5Mi = "";

			md5Mi = PubFun.Md5Digest(byteData, 0, 4, false);
			byte[] byTemp = md5Mi.getBytes();
			byteData[4] = byTemp[0];
			byteData[5] = byTemp[1];
			byteData[6] = byTemp[2];
			byteData[7] = byTemp[3];

		}
		return byteData;
	}

	/**
	 * 根据密码生成真正的密钥
	 * @param strPwd 用户输入的密码串
	 * @param MasterKey 主控密钥
	 * @return 真正生成的密钥
	 */
	public static byte[] TranslateWorkKey(byte[] strPwd, byte[] MasterKey)
	{

		if (strPwd.length == 0)
		{
			return null;
		}

		byte[] pucWorkKey = null;
		byte[] byPwd = new byte[32];

		if (strPwd.length < 32)
		{
			System.arraycopy(strPwd, 0, byPwd, 0, strPwd.length);
		}
		else
		{
			System.arraycopy(strPwd, 0, byPwd, 0, 32);
		}

		String md5Mi = "";
		md5Mi = PubFun.Md5Digest(strPwd, 0, strPwd.length - 1, false);

		if (md5Mi != null)
		{
			byte[] byTemp = md5Mi.toString().getBytes();
			byte[] byIn = new byte[16];
			System.arraycopy(byTemp, 0, byIn, 0, 16);

			try
			{
				pucWorkKey = DES_Short.encrypt(byIn, MasterKey);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return pucWorkKey;
	}
	/**
	 * 解密笔记
	 * @param pszSrcBuf 加密的数据
	 * @param strPWD 解密密码
	 * @param MasterKey 主控密钥
	 * @param filePath 解密文件的保存路径
	 * @return 返回值为0表示操作完成，否则有出错信息
	 */
	public static int DecryptItemFile(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return DecryptItemFile(pszSrcBuf,bPwd, MasterKey, filePath);
		
	}

	
	public static int DecryptItemFile(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		int ireturn = 0;

		File descryptFile = new File(filePath);

		if (pszSrcBuf.length == 0)
		{
			FileFun.bytesSaveToFile(pszSrcBuf, descryptFile);
		}
		else
		{
			byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

			if (byKey == null)
			{
				return R.string.decrypt_err_process;
			}
			else if ((pszSrcBuf.length == 1 && pszSrcBuf[0] == 32))
			{
				return ireturn;
			}
			else
			{
				byte[] byTemp;

				EncryptResult result = Tea.decrypt(pszSrcBuf, byKey);

				byTemp = result.byteReslut;

				if (!result.result)
				{
					if (!VerifyCheckBlock(byTemp))
					{
						ireturn = R.string.encrypt_err_password;
					}
					else
					{
						ireturn = R.string.decrypt_err_process;
					}
				}
				else
				{
					// validate the check code.
					if (!VerifyCheckBlock(byTemp))
					{
						ireturn = R.string.encrypt_err_password;
					}
					else if (byTemp.length <= 8)
					{
						ireturn = R.string.decrypt_err_process;
					}
					else
					{
						byte[] pszDesBuf = new byte[byTemp.length - 8];

						System.arraycopy(byTemp, 8, pszDesBuf, 0, byTemp.length - 8);
						FileFun.bytesSaveToFile(pszDesBuf, descryptFile);
					}
				}
			}
		}
		return ireturn;
	}
	
	/**
	 * 验证校验码是否正确
	 * @param pCheckBuf 解密出来的数据流
	 * @return true  - 表示校验通过， false表示校验未通过
	 */
	private static boolean VerifyCheckBlock(byte[] pCheckBuf)
	{
		boolean brt = false;

		if (pCheckBuf == null || pCheckBuf.length < 8)
		{
			return brt;
		}

		String md5Mi = PubFun.Md5Digest(pCheckBuf, 0, 4, false);
		byte[] byTemp = md5Mi.getBytes();
		if (byTemp[0] == pCheckBuf[4] && byTemp[1] == pCheckBuf[5] && byTemp[2] == pCheckBuf[6] && byTemp[3] == pCheckBuf[7])
		{
			brt = true;
		}
		return brt;
	}
	
	public static int EncryptItemFileEx(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return EncryptItemFileEx(pszSrcBuf,bPwd, MasterKey, filePath);
		
	}

	
	public static int EncryptItemFileEx(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		
		File descryptFile = new File(filePath);

		if (pszSrcBuf.length == 0)
		{
			pszSrcBuf = new byte[1];
			pszSrcBuf[0] = 32;
		}

		byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

		if (byKey == null)
		{
			return R.string.encrypt_err_process;
		}
		else
		{
			String StrWorkKey = "WORK_KEY_PLACEHOLDER";
			byte[] byPwd = new byte[32];
			byte[] byWorkKey1 = StrWorkKey.getBytes();
			System.arraycopy(byWorkKey1, 0, byPwd, 0, byWorkKey1.length);

			try
			{
				byte[] byWorkKey = PubFun.Md5Digest(byPwd, 0, 16);

				// layout: 16 bytes key check, 2 bytes header, data, 16 bytes md5 check
				int nPrinterLen = 1 + 1;
				int nTotalLen = pszSrcBuf.length + nPrinterLen + 16 + 16;

				byte[] byTemp = new byte[nTotalLen];

				System.arraycopy(byKey, 0, byTemp, 0, byKey.length);

				byTemp[16] = (byte) (nPrinterLen);
				byTemp[17] = (byte) (0);

				System.arraycopy(pszSrcBuf, 0, byTemp, 18, pszSrcBuf.length);

				byte[] byCheck = PubFun.Md5Digest(byTemp, 0, nTotalLen - 16);

				System.arraycopy(byCheck, 0, byTemp, nTotalLen - 16, 16);

				EncryptResult encryptResult = Tea.encrypt(byTemp, byWorkKey);
				
				
				if (!encryptResult.result)
				{
					return R.string.encrypt_err_process;
				}
				else
				{
					// save the encrypted file.
					FileFun.bytesSaveToFile(encryptResult.byteReslut, descryptFile);
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
		}

		return 0;
	}
	
	public static int DecryptItemFileEx(byte[] pszSrcBuf, String szPWD,byte[] MasterKey,String filePath)
	{
		byte[] bPwd = new byte[szPWD.length()+1];
		System.arraycopy(szPWD.getBytes(), 0, bPwd , 0, szPWD.length());
		bPwd[szPWD.length()] = 0;
		return DecryptItemFileEx(pszSrcBuf,bPwd, MasterKey, filePath);
	}

	
	public static int DecryptItemFileEx(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey,String filePath)
	{
		File descryptFile = new File(filePath);
		if (pszSrcBuf.length == 0)
		{
			FileFun.bytesSaveToFile(pszSrcBuf, descryptFile);
			return 0;
		}
		else
		{
			byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

			if (byKey == null)
			{
				return R.string.decrypt_err_process;
			}
			else
			{

				String StrWorkKey = "WORK_KEY_PLACEHOLDER";
				byte[] byPwd = new byte[32];
				byte[] byWorkKey1 = StrWorkKey.getBytes();
				System.arraycopy(byWorkKey1, 0, byPwd, 0, byWorkKey1.length);

				byte[] byWorkKey;
				try
				{
					byWorkKey = PubFun.Md5Digest(byPwd, 0, 16);

					byte[] byTemp;

					EncryptResult result = Tea.decrypt(pszSrcBuf, byWorkKey);
					

					byTemp = result.byteReslut;

					if (!result.result)
					{
						return R.string.decrypt_err_process;
					}
					else
					{
						for (int iIndex = 0; iIndex < 16; iIndex++)
						{
							if (byTemp[iIndex] != byKey[iIndex])
							{
								return R.string.encrypt_err_password;
							}
						}

						byte[] byCheck = PubFun.Md5Digest(byTemp, 0, byTemp.length - 16);

						for (int iIndex = 0; iIndex < 16; iIndex++)
						{
							if (byTemp[byTemp.length - 16 + iIndex] != byCheck[iIndex])
							{
								return R.string.decrypt_err_process;
							}
						}

						byte[] pszDesBuf = new byte[byTemp.length - 16 - 1 - 1 - 16];

						System.arraycopy(byTemp, 18, pszDesBuf, 0, byTemp.length - 16 - 1 - 1 - 16);
						
						FileFun.bytesSaveToFile(pszDesBuf, descryptFile);
					}
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					return R.string.decrypt_err_process;
				}

			}
		}
		return 0;
	}
}
