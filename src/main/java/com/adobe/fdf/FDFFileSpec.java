package com.adobe.fdf;

import com.adobe.fdf.fdfobjects.FDFArray;
import com.adobe.fdf.fdfobjects.FDFBoolean;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFName;
import com.adobe.fdf.fdfobjects.FDFNull;
import com.adobe.fdf.fdfobjects.FDFObj;
import com.adobe.fdf.fdfobjects.FDFObjStore;
import com.adobe.fdf.fdfobjects.FDFString;

/**
 * Builds a file specification. With only a path it is a plain string, and with any other part it
 * becomes a dictionary.
 */
public class FDFFileSpec {

	private static String F_K 			= "F";
	private static String FS_K 			= "FS";
	private static String Mac_K 		= "Mac";
	private static String DOS_K			= "DOS";
	private static String Unix_K		= "Unix";
	private static String ID_K			= "ID";
	private static String V_K			= "V";
	
	private FDFObj	underlyingObj;
	
	/**
	 * Constructs a FDFFileSpec using a file path.
	 * @param filePath The path of the target file.
	 **/
	public FDFFileSpec(String filePath){
		this.underlyingObj = generateFileSpec(null, filePath, null, null, null, 
			null, null, false);
	}
	
	
	/**
	 * Constructs a FDFFileSpec using a file path.
	 * @param fileSystem system specific file system specifier
	 * @param filePath path or a non-Apple or non-Windows system
	 * @param macFile path for a Macintosh system
	 * @param dosFile path for a Windows Platform
	 * @param unixFile path for a Unix system
	 * @param id1 first part of the file's unique identifier
	 * @param id2 second part of the file's unique identifier
	 * @param isVolatile if true will not cache the file
	 **/
	public FDFFileSpec(String fileSystem, 
			String filePath, String macFile, String dosFile, String unixFile,
			String id1, String id2, boolean isVolatile){
		
		this.underlyingObj = generateFileSpec(fileSystem, filePath, macFile, dosFile, unixFile, 
			id1, id2, isVolatile);
	}
	
	
	/**
	 * Package-private so that only classes in this package can read the built object.
	 */
	FDFObj getFileSpecObj(){
		return this.underlyingObj;
	}
	
	private FDFObj generateFileSpec(
			String fileSystem, 
			String filePath, String macFile, String dosFile, String unixFile,
			String id1, String id2, boolean isVolatile){
		
		// With no path and no other parts, the result stays the null object.
		FDFObj result = FDFNull.getFDFNull();
		
		if(filePath != null){
			result = new FDFString(filePath);
		}

		// With only a path given, the spec stays a bare string and no dictionary is built.
		if(fileSystem == null && macFile == null && dosFile == null && unixFile == null &&
		   id1 == null && id2 == null && isVolatile == false){
			//return just the filePath
			return result;
		}
		

		//add it to the dictionary
		FDFDict specDict = new FDFDict();
		if(result.type() != FDFObjStore.Null){
			specDict.put(F_K, result);
		}

		if(fileSystem != null){
			// The file system is written as a name, while the paths are written as strings.
			specDict.put(FS_K, new FDFName(fileSystem));
		}
		if(macFile != null){
			specDict.put(Mac_K, new FDFString(macFile));
		}
		if(dosFile != null){
			specDict.put(DOS_K, new FDFString(dosFile));
		}
		if(unixFile != null){
			specDict.put(Unix_K, new FDFString(unixFile));
		}
		// The ID array is written only when both parts are present. If just one is given, it is
		// dropped without notice.
		if(id1 != null && id2 != null){
			FDFArray arr = new FDFArray(2);
			arr.put(new FDFString(id1), 0);
			arr.put(new FDFString(id2), 1);
			specDict.put(ID_K, arr);
		}
		
		// A false volatile flag is never written, so readers treat a missing "V" as false.
		if(isVolatile){
			specDict.put(V_K, FDFBoolean.getFDFBoolean(true));
		}

		result = specDict;
		
		return result;
	}
}
