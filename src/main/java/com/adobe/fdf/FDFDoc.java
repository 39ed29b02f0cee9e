package com.adobe.fdf;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.exceptions.FDFBadPDFException;
import com.adobe.fdf.exceptions.FDFBadParameterException;
import com.adobe.fdf.exceptions.FDFCantInsertFieldException;
import com.adobe.fdf.exceptions.FDFEmbeddedFDFsException;
import com.adobe.fdf.exceptions.FDFFieldNotFoundException;
import com.adobe.fdf.exceptions.FDFFileSysErrException;
import com.adobe.fdf.exceptions.FDFIncompatibleFDFException;
import com.adobe.fdf.exceptions.FDFInvalidPasswordException;
import com.adobe.fdf.exceptions.FDFNoAPException;
import com.adobe.fdf.exceptions.FDFNoAppendSavesException;
import com.adobe.fdf.exceptions.FDFNoFlagsException;
import com.adobe.fdf.exceptions.FDFNoMoreFDFsException;
import com.adobe.fdf.exceptions.FDFNoOptionException;
import com.adobe.fdf.exceptions.FDFNoValueException;
import com.adobe.fdf.exceptions.FDFValueIsArrayException;
import com.adobe.fdf.fdfobjects.FDFArray;
import com.adobe.fdf.fdfobjects.FDFBoolean;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFInteger;
import com.adobe.fdf.fdfobjects.FDFName;
import com.adobe.fdf.fdfobjects.FDFNull;
import com.adobe.fdf.fdfobjects.FDFObj;
import com.adobe.fdf.fdfobjects.FDFObjStore;
import com.adobe.fdf.fdfobjects.FDFReal;
import com.adobe.fdf.fdfobjects.FDFString;
import com.adobe.fdf.filters.FlateOutputStream;
import com.adobe.fdf.filters.MD5;
import com.adobe.fdf.filters.RC4Engine;
import com.adobe.fdf.util.BoundedInputStream;
import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.FixedMatrix;
import com.adobe.fdf.util.FixedRect;
import com.adobe.fdf.util.UnexpectedTypeException;
import com.adobe.fdf.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Format Data Files are documents which contain a portable representation of
 * form data in Portable Document Format (PDF) files.
 * <p>
 * An object of class FDFDoc is essentially an FDF file, and FDFDoc
 * encapsulates all the methods you need to create and manipulate FDF documents.
 * These methods let you construct an FDF file from scratch, extract data from
 * an FDF file you've received from another party (e.g., someone submitting
 * a completed form), or export form data to another party in FDF format.
 * <p>
 * This documentation contains short summaries and descriptions of FDFDoc
 * methods. More detailed information is in the FDF Toolkit Developer's Guide,
 * and in the FDF spec.
 * <p>
 * For more information on the Forms Data Format, see the Forms Data Format
 * Specification.
 */

public class FDFDoc implements FDFItem, FDFActionTrigger, FDFScaleWhen, FDFAppFace {

  /**
   * Initial capacity of the output buffer for a document built from scratch. The reading
   * constructors replace it with the input size.
   */
  private static final int defaultApproxSize = 1024;

  /**
   * Written as EncryptionRevision on encrypted embeds. It is the only value ExtractIthFDF takes to
   * mean encrypted.
   */
  private static final int k_iEncryptionRevision = 1;
  /**
   * Number of re-hashing rounds in makeEncryptionKey.
   */
  private static final int StdCryptHashMultiplier = 50;
                                                          // standard encryption
                                                          // constants
  private static final int CryptKeyLength = 5;
  /**
   * Passwords are truncated or padded to this many bytes before hashing.
   */
  private static final int MAX_PW_LEN = 32;
  /**
   * Minimum size for byteArrayContentIsFDF to accept a buffer. Shorter decrypted data is treated
   * as a failed decryption.
   */
  private static final int nHowManyBytesToRead = 50;
  /**
   * With DEFAULT_HEIGHT, the page rectangle GetAP falls back to when an appearance has no
   * four-entry BBox.
   */
  private final static int DEFAULT_WIDTH = 612;
  private final static int DEFAULT_HEIGHT = 792;

  /**
   * Fill bytes appended after a short password in makeEncryptionKey. Only the first (MAX_PW_LEN
   * minus password length) of them are ever used. Any change alters all derived keys.
   */
  private final static byte[] padding = { (byte) 0x28, (byte) 0xBF, (byte) 0x4E,
      (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
      (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF,
      (byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E,
      (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E,
      (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE,
      (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
    };

  private static final String cPatentP464 = "Adobe patent application tracking P464, entitled Importing Smart Data, inventors: Alder, Brightwater"; //$NON-NLS-1$

  private static final String cFDF_HDR = "%FDF-"; //$NON-NLS-1$
	private static final String cFDF_defaultHDR = "%FDF-1.2"; //$NON-NLS-1$
  private static final String OnePointFour_K = "1.4"; //$NON-NLS-1$

  private static final String cAPPL_FDF_K = "application/vnd.fdf"; //$NON-NLS-1$
  private static final String obj_K = "obj"; //$NON-NLS-1$
  private static final String endobj_K = "endobj"; //$NON-NLS-1$
  private static final String trailer_K = "trailer"; //$NON-NLS-1$
  private static final String Length_K = "Length"; //$NON-NLS-1$
  private static final String Form_K = "Form"; //$NON-NLS-1$
  private static final String XObject_K = "XObject"; //$NON-NLS-1$
  private static final String CropBox_K = "CropBox"; //$NON-NLS-1$
  private static final String FRM_K = "FRM"; //$NON-NLS-1$
  private static final String FDF_K = "FDF"; //$NON-NLS-1$
  private static final String Root_K = "Root"; //$NON-NLS-1$
  private static final String Version_K = "Version"; //$NON-NLS-1$
  private static final String Status_K = "Status"; //$NON-NLS-1$
  private static final String Encoding_K = "Encoding"; //$NON-NLS-1$
  private static final String Pages_K = "Pages"; //$NON-NLS-1$
  private static final String Page_K = "Page"; //$NON-NLS-1$
  private static final String Target_K = "Target"; //$NON-NLS-1$
  private static final String EmbeddedFDFs_K = "EmbeddedFDFs"; //$NON-NLS-1$
  private static final String Templates_K = "Templates"; //$NON-NLS-1$
  private static final String Filespec_K = "Filespec"; //$NON-NLS-1$
  private static final String Subtype_K = "Subtype"; //$NON-NLS-1$
  private static final String Type_K = "Type"; //$NON-NLS-1$
  private static final String Count_K = "Count"; //$NON-NLS-1$
  private static final String Contents_K = "Contents"; //$NON-NLS-1$
  private static final String MediaBox_K = "MediaBox"; //$NON-NLS-1$
  private static final String Rotate_K = "Rotate"; //$NON-NLS-1$
  private static final String Parent_K = "Parent"; //$NON-NLS-1$
  private static final String Catalog_K = "Catalog"; //$NON-NLS-1$
  private static final String Resources_K = "Resources"; //$NON-NLS-1$
  private static final String BBox_K = "BBox"; //$NON-NLS-1$
  private static final String Matrix_K = "Matrix"; //$NON-NLS-1$
  private static final String FormType_K = "FormType"; //$NON-NLS-1$
  private static final String EmbeddedFile_K = "EmbeddedFile"; //$NON-NLS-1$
  private static final String Params_K = "Params"; //$NON-NLS-1$
  private static final String CheckSum_K = "CheckSum"; //$NON-NLS-1$
  private static final String Name_K = "Name"; //$NON-NLS-1$
  private static final String Rename_K = "Rename"; //$NON-NLS-1$
  private static final String TRef_K = "TRef"; //$NON-NLS-1$
  private static final String Size_K = "Size"; //$NON-NLS-1$
  private static final String F_K = "F"; //$NON-NLS-1$
  private static final String FS_K = "FS"; //$NON-NLS-1$
  private static final String Mac_K = "Mac"; //$NON-NLS-1$
  private static final String DOS_K = "DOS"; //$NON-NLS-1$
  private static final String Unix_K = "Unix"; //$NON-NLS-1$
  private static final String ID_K = "ID"; //$NON-NLS-1$
  private static final String Fields_K = "Fields"; //$NON-NLS-1$
  private static final String Kids_K = "Kids"; //$NON-NLS-1$
  private static final String V_K = "V"; //$NON-NLS-1$
  private static final String T_K = "T"; //$NON-NLS-1$
  private static final String Opt_K = "Opt"; //$NON-NLS-1$
  private static final String Flags_K = "Flags"; //$NON-NLS-1$
  private static final String FlagsFf_K = "Ff"; //$NON-NLS-1$
  private static final String FlagsF_K = "F"; //$NON-NLS-1$
  private static final String FlagsSetFf_K = "SetFf"; //$NON-NLS-1$
  private static final String FlagsSetF_K = "SetF"; //$NON-NLS-1$
  private static final String FlagsClearFf_K = "ClrFf"; //$NON-NLS-1$
  private static final String FlagsClearF_K = "ClrF"; //$NON-NLS-1$
  private static final String SubmitForm_K = "SubmitForm"; //$NON-NLS-1$
  private static final String ResetForm_K = "ResetForm"; //$NON-NLS-1$
  private static final String ImportData_K = "ImportData"; //$NON-NLS-1$
  private static final String JavaScript_K = "JavaScript"; //$NON-NLS-1$
  private static final String Differences_K = "Differences"; //$NON-NLS-1$
  private static final String Doc_K = "Doc"; //$NON-NLS-1$
  private static final String GoTo_K = "GoTo"; //$NON-NLS-1$
  private static final String GoToR_K = "GoToR"; //$NON-NLS-1$
  private static final String NewWindow_K = "NewWindow"; //$NON-NLS-1$
  private static final String URI_K = "URI"; //$NON-NLS-1$
  private static final String IsMap_K = "IsMap"; //$NON-NLS-1$
  private static final String Named_K = "Named"; //$NON-NLS-1$
  private static final String Hide_K = "Hide"; //$NON-NLS-1$
  private static final String SetState_K = "SetState"; //$NON-NLS-1$
  private static final String ScaleWhen_K = "SW"; //$NON-NLS-1$
  private static final String EncryptionRevision_K = "EncryptionRevision"; //$NON-NLS-1$
  private static final String Filter_K = "Filter"; //$NON-NLS-1$
  private static final String FlateDecode_K = "FlateDecode"; //$NON-NLS-1$

  private static final String Before_K = "Before"; //$NON-NLS-1$
  private static final String After_K = "After"; //$NON-NLS-1$
  private static final String MouseEnter_K = "E"; //$NON-NLS-1$
  private static final String MouseExit_K = "X"; //$NON-NLS-1$
  private static final String MouseDown_K = "D"; //$NON-NLS-1$
  private static final String MouseUp_K = "U"; //$NON-NLS-1$
  private static final String Format_K = "F"; //$NON-NLS-1$
  private static final String Validate_K = "V"; //$NON-NLS-1$
  private static final String Keystroke_K = "K"; //$NON-NLS-1$
  private static final String Calculate_K = "C"; //$NON-NLS-1$
  private static final String Focus_K = "Fo"; //$NON-NLS-1$
  private static final String Blur_K = "Bl"; //$NON-NLS-1$
  private static final String S_K = "S"; //$NON-NLS-1$
  private static final String A_K = "A"; //$NON-NLS-1$
  private static final String D_K = "D"; //$NON-NLS-1$
  private static final String R_K = "R"; //$NON-NLS-1$
  private static final String AA_K = "AA"; //$NON-NLS-1$
  private static final String JS_K = "JS"; //$NON-NLS-1$
  private static final String N_K = "N"; //$NON-NLS-1$
  private static final String H_K = "H"; //$NON-NLS-1$
  private static final String AS_K = "AS"; //$NON-NLS-1$
  private static final String MK_K = "MK"; //$NON-NLS-1$
  private static final String I_K = "I"; //$NON-NLS-1$
  private static final String B_K = "B"; //$NON-NLS-1$
  private static final String IF_K = "IF"; //$NON-NLS-1$
  private static final String P_K = "P"; //$NON-NLS-1$
  private static final String AP_K = "AP"; //$NON-NLS-1$
  private static final String EF_K = "EF"; //$NON-NLS-1$
  private static final String APRef_K = "APRef"; //$NON-NLS-1$

  /**
   * Holds every object of the document. A document counts as a template once its FDF dictionary
   * has a Pages array, and as a container once it has an EmbeddedFDFs array; most methods refuse
   * one or both states. The switch constants such as FDFFf, FDFEnter and FDFNormalAP are not
   * declared in this class; they come from its interfaces.
   */
  private FDFObjStore store;
  /**
   * Maps fully qualified names of terminal fields to their field dictionaries. It is null until
   * the first lookup and after invalidateFieldMap.
   */
  private HashMap fieldsToDictsMap;
  /**
   * Maps fully qualified names of parent fields to their Kids arrays; insertField uses it to find
   * where a new field hangs.
   */
  private HashMap parentsToKidArraysMap;
  /**
   * Initial buffer size for serializing; the reading constructors set it to the input length.
   */
  private int approxSize = defaultApproxSize;
  /**
   * Code page used to decode string values in GetNthValue and GetOpt. It is set once from the
   * Encoding entry when the document is read, and later changes do not update it.
   */
  private int encoding;

  /**
   * Returns the version of the FDF toolkit.
   *
   * Current version is 5.0
   */

  public static String GetVersion() {
    return "5.0"; //$NON-NLS-1$
  }

  /**
   * Default constructor for FDFDoc, to allow creation of an FDF data file object
   * from scratch.
   */
  public FDFDoc() {
    // A new document decodes strings as PDFDocEncoding.
    store = new FDFObjStore(false);
    encoding = FDFString.CP_PDFDOCENCODING;
  }

  /**
   * Constructor for an FDFDoc that is initialized with stream contents from an
   * array of bytes. Using this constructor, you can open an FDF file or process
   * an FDF file that has been received from another source, such as form data
   * sent by your web server from the user's browser over the HTTP protocol.
   *
   * @param data an array of bytes containing the contents of an FDF file
   *
   * @exception FDFBadFDFException is thrown if the data passed does not contain
   *         FDF. Likewise, this exception is thrown if the FDF data is encrypted.
   * @exception FDFBadParameterException is thrown if a null parameter is passed.
   */
  public FDFDoc(byte[] data) throws FDFBadFDFException, FDFBadParameterException {
    if (data == null)
      throw new FDFBadParameterException("null byte array"); //$NON-NLS-1$
    // The input length becomes the initial capacity of the save buffer.
    approxSize = data.length;
    store = new FDFObjStore(new BufferedInputStream(new ByteArrayInputStream(data)));
    // The encoding is read once here; later value changes do not alter it.
    encoding = getEncoding();
  }

  /**
   * Constructor for an FDFDoc that is initialized with stream contents from an
   * arbitrary input stream. Using this constructor, you can open an FDF file or
   * process a "received" FDF file using your own transport mechanisms.
   *
   * @param inputStream stream from which to read the data
   * @param approxSize the approximate size of the stream
   *
   * @exception FDFBadFDFException is thrown if the data passed does not contain
   *         FDF. Likewise, this exception is thrown if the FDF data is encrypted.
   * @exception FDFBadParameterException is thrown if a null stream or non-positive
   *         length is passed.
   * @exception FDFFileSysErrException if there's a problem reading from the
   *         input stream
   */
  public FDFDoc(InputStream inputStream, int approxSize) throws FDFBadFDFException, FDFBadParameterException, FDFFileSysErrException {
    byte[] data;

    if (inputStream == null)
      throw new FDFBadParameterException("input is null"); //$NON-NLS-1$
    if (approxSize <= 0)
      throw new FDFBadParameterException("non-positive data length specified"); //$NON-NLS-1$
    try {
      // approxSize is the bound passed to BoundedInputStream and later the save buffer size.
      data = Util.readStreamIntoByteArray(new BoundedInputStream(inputStream, approxSize));
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    }
    this.approxSize = approxSize;
    store = new FDFObjStore(new BufferedInputStream(new ByteArrayInputStream(data)));
    encoding = getEncoding();
  }

  /**
   * Constructor for an FDFDoc that is initialized with the contents of a file.
   * You can use this constructor to open an FDF file or process an FDF file
   * that has been delivered by some other means.
   *
   * @param fileName name of the file to be opened
   *
   * @exception FDFBadFDFException is thrown if the data passed does not contain
   *         FDF. Likewise, this exception is thrown if the FDF data is encrypted.
   * @exception FDFBadParameterException is thrown if a null file name is passed.
   * @exception FDFFileSysErrException if there's a problem reading from the
   *         file system
   */
  public FDFDoc(String fileName) throws FDFBadFDFException, FDFBadParameterException, FDFFileSysErrException {
    FileInputStream fileStream = null;
    File fileObj;

    if (fileName == null)
      throw new FDFBadParameterException("fileName is null"); //$NON-NLS-1$
    try {
      fileObj = new File(fileName);
      fileStream = new FileInputStream(fileObj);
      // The file length serves as the initial save buffer size.
      approxSize = (int) fileObj.length();
      store = new FDFObjStore(new BufferedInputStream(fileStream));
      encoding = getEncoding();
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    }
  }

  /**
   * Save the contents of an FDFDoc to a file specified by name.
   *
   * A more in-depth description of this method can be found in the
   * FDF Toolkit Developer's Guide.
   *
   * @param fileName name of file to be saved; an existing file of the
   *                  same name will be overwritten (use ExtractAppendSaves
   *                 to access data appended on to an FDF file in repeated
   *                  saves).
   * @exception FDFBadParameterException is thrown if a null file name is passed.
   * @exception FDFFileSysErrException if there's a problem writing to the
   *         file system
   */
  public void Save(String fileName) throws FDFBadParameterException, FDFFileSysErrException {
    FileOutputStream fileStream;

    if (fileName == null)
      throw new FDFBadParameterException("fileName is null"); //$NON-NLS-1$
    prepareDocForSave();
    try {
      // An existing file is truncated when opened. The stream is closed even when writing fails.
      fileStream = new FileOutputStream(fileName);
      try {
        writeToOutputStream(fileStream);
      } finally {
        fileStream.close();
      }
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    }
  }

  /**
   * Save the contents of an FDFDoc to an arbitrary output stream.
   *
   * @param outStream stream to which to write data
   * @exception FDFBadParameterException is thrown if a null output stream is passed.
   * @exception FDFFileSysErrException if there's a problem writing to outStream
   */
  public void Save(java.io.OutputStream outStream) throws FDFBadParameterException, FDFFileSysErrException {
    if (outStream == null)
      throw new FDFBadParameterException("outStream is null"); //$NON-NLS-1$
    prepareDocForSave();
    try {
      // The caller's stream is written to but neither flushed nor closed here.
      writeToOutputStream(outStream);
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    }
  }

  /**
   * Save the contents of an FDFDoc to memory.
   *
   * A more in-depth description of this method can be found in the
   * FDF Toolkit Developer's Guide.
   *
   * @return an array of bytes containing data from the FDFDoc
   */
  public byte[] Save() {
    FDFByteArrayOutputStream byteStream;
    byte[] result = null;

    // ID strings are made hex before every save; all three Save forms do this.
    prepareDocForSave();
    try {
      byteStream = new FDFByteArrayOutputStream(approxSize);
      appendToByteArray(byteStream);
      result = byteStream.toByteArray();
      byteStream.close();
    } catch (IOException e) {
    } // can't happen with an in-memory stream
    // null only when serialization throws.
    return result;
  }

  /**
   * Return an FDFDoc object encapsulating data from the iWhich-th FDF
   * file embedded within the target object.
   *
   * This method supports decryption as well, assuming you were given the
   * correct password. If the password is not specified or is incorrect
   * and the embedded file is encrypted, the method will throw
   * InvalidPasswordException.
   *
   * @param iWhich the embedded FDF file you want to extract, where 0 is the
   *               first.
   * @param password The password required to decrypt the file, if it's
   *                 encrypted. You can specify a null string for an
   *                 unencrypted FDF file or if you aren't decrypting the file.
   * @return the desired embedded FDF, as an object of class FDFDoc
   * @exception FDFBadParameterException the iWhich parameter is less than 0.
   * @exception FDFNoMoreFDFsException is thrown if the iWhich parameter
   *          exceeds the number of embedded FDFs, or if no embedded FDF files
   *         exist.
   * @exception FDFInvalidPasswordException is thrown if the password passed is
   *                  incorrect for or not supplied for an encrypted FDF
   */
  public FDFDoc OpenFromEmbedded(int iWhich, String password) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFNoMoreFDFsException, FDFInvalidPasswordException, FDFBadFDFException {
    FDFArray embeddedFDFsArray;

    if (iWhich < 0)
      throw new FDFBadParameterException("iWhich is less than 0"); //$NON-NLS-1$

    try {
      // A missing EmbeddedFDFs entry, or one that is not an array, is reported as
      // FDFNoMoreFDFsException.
      embeddedFDFsArray = store.getFdfDict().get(EmbeddedFDFs_K).arrayValue();
    } catch (UnexpectedTypeException e) {
      throw new FDFNoMoreFDFsException("FDF does not contain Embedded FDFs"); //$NON-NLS-1$
    }
    if (iWhich >= embeddedFDFsArray.size())
      throw new FDFNoMoreFDFsException("Embedded FDF at index " + iWhich + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
    return ExtractIthFDF(embeddedFDFsArray, iWhich, password);
  }

  /**
   * Decodes the EF/F stream of the iWhich-th Filespec and parses it as an FDFDoc. The stream
   * counts as encrypted only when its EncryptionRevision is an integer equal to
   * k_iEncryptionRevision. Any other value, or no entry, means the bytes are parsed as plain FDF.
   * A missing or mistyped entry anywhere along EF and F surfaces as FDFNoMoreFDFsException.
   */
  private FDFDoc ExtractIthFDF(FDFArray embeddedFDFsArray, int iWhich, String password) throws FDFIncompatibleFDFException, FDFInvalidPasswordException, FDFNoMoreFDFsException, FDFBadFDFException, FDFBadParameterException {
    FDFObj EncryptionRevisionObj;
    boolean bIsEncrypted = false;
    byte[] encryptedBuf;
    FDFDict FDFDescDict;

    try {
      FDFDescDict = embeddedFDFsArray.get(iWhich).dictValue().get(EF_K).dictValue().get(F_K).dictValue();
      // Check if FDF Data Stream Dictionary has "EncryptionRevision" Entry.
      EncryptionRevisionObj = FDFDescDict.get(EncryptionRevision_K);
      if (EncryptionRevisionObj.type() == FDFObjStore.Integer && EncryptionRevisionObj.integerValue() == k_iEncryptionRevision)
        bIsEncrypted = true;
      encryptedBuf = FDFDescDict.getFilteredStream();
      if (bIsEncrypted) {
        // Only a null password is refused here. An empty string still goes through key derivation
        // and is then judged by the header check.
        if (password == null)
          throw new FDFInvalidPasswordException("password not specified for encrypted file"); //$NON-NLS-1$
        // Decrypts in place in the buffer returned by getFilteredStream.
        EncryptFDFHaveKey(makeEncryptionKey(password), encryptedBuf, encryptedBuf);
      }
      // The header check doubles as the password check: a wrong key yields bytes that pass only if
      // the header turns up by chance. A plain embed that fails this check is also reported as a
      // bad password.
      if (byteArrayContentIsFDF(encryptedBuf)) {
        return new FDFDoc(encryptedBuf);
      } else {
        throw new FDFInvalidPasswordException();
      }
    } catch (UnexpectedTypeException e) {
      throw new FDFNoMoreFDFsException("FDF does not contain Embedded FDFs"); //$NON-NLS-1$
    }
  }

  /**
   * Runs RC4 over pcInBuf into pcOutBuf using only the first CryptKeyLength bytes of key. RC4 is a
   * keystream XOR, so the same call both encrypts and decrypts. Both callers pass one array as
   * input and output, so the data is changed in place.
   */
  private void EncryptFDFHaveKey(byte[] key, byte[] pcInBuf, byte[] pcOutBuf) {
    int MY_BUF_SIZE = 1026;
    RC4Engine rc4Engine;
    int leftToCrypt = pcInBuf.length;
    int cryptInBufPos = 0;

    rc4Engine = new RC4Engine(key, 0, CryptKeyLength);
    // The buffer is processed in chunks of MY_BUF_SIZE bytes, and each chunk starts again at the
    // beginning of the keystream. A 3000-byte buffer is processed as 1026, 1026 and 948 bytes,
    // each XORed with the same leading keystream bytes. Writing and reading both go through this
    // method, so changing the chunk size or keeping one engine for the whole buffer makes earlier
    // embedded files undecryptable.
    while (leftToCrypt > 0) {
      rc4Engine.cipher(pcInBuf, cryptInBufPos, pcOutBuf, cryptInBufPos, leftToCrypt < MY_BUF_SIZE ? leftToCrypt : MY_BUF_SIZE);
      // Building a new engine here is what restarts the keystream per chunk. Moving it out of the
      // loop changes every byte past the first 1026.
      rc4Engine = new RC4Engine(key, 0, CryptKeyLength);
      cryptInBufPos += MY_BUF_SIZE;
      leftToCrypt -= MY_BUF_SIZE;
    }
  }

  /**
   * Derives the embed key from a password. The password bytes are cut to MAX_PW_LEN, filled up to
   * MAX_PW_LEN from the start of padding, and hashed with MD5. Then, StdCryptHashMultiplier times,
   * the first CryptKeyLength bytes are hashed and the first CryptKeyLength bytes of that digest
   * overwrite them. Only those leading bytes are used as the key; the rest of the 16-byte digest
   * stays from the first hash. For a 6-byte password, the first hash covers 6 password bytes and
   * 26 padding bytes. Returns null when no raw bytes are obtained from the password.
   */
  private byte[] makeEncryptionKey(String password) {
    int iCurrPWLen;
    byte[] aMD5 = null;
    byte[] buf1;
    MD5 md5, md5Intermed;

    buf1 = Util.rawBytesFromString(password);
    if (buf1 != null) {
      int i;

      md5 = new MD5();
      // Bytes past MAX_PW_LEN are ignored, so two passwords that share their first 32 bytes give
      // the same key.
      iCurrPWLen = Math.min(MAX_PW_LEN, buf1.length);
      md5.update(buf1, 0, iCurrPWLen);
      // A password of exactly 32 bytes gets no padding at all.
      if (iCurrPWLen < MAX_PW_LEN)
        md5.update(padding, 0, MAX_PW_LEN - iCurrPWLen);
      aMD5 = md5.digest();
      for (i = 0; i < StdCryptHashMultiplier; i++) {
        md5Intermed = new MD5();
        // Each round hashes only the key bytes, not the whole previous digest. Changing the round
        // count, the key length or the padding bytes changes every derived key, and existing
        // encrypted embeds no longer open.
        md5Intermed.update(aMD5, 0, CryptKeyLength);
        System.arraycopy(md5Intermed.digest(), 0, aMD5, 0, CryptKeyLength);
      }
    }
    return aMD5;
  }

  /**
   * True when the buffer holds at least nHowManyBytesToRead bytes and "%FDF-" occurs anywhere in
   * it, not only at the start. A 49-byte buffer is rejected even if it begins with the header. The
   * bytes are turned into text with the platform default charset.
   */
  private boolean byteArrayContentIsFDF(byte[] byteArr) {
    String sFDFSigStr;

    if (byteArr == null || byteArr.length < nHowManyBytesToRead)
      return false;
    sFDFSigStr = new String(byteArr);
    return sFDFSigStr.indexOf(cFDF_HDR) != -1;
  }

  /**
   * Embeds another FDF file in the object.
   *
   * This method allows you to embed an FDF file within another FDF file,
   * just as you would an attachment to an attachment to an e-mail message.
   *
   * @param embeddedFDF An FDFDoc object encapsulating the FDF to be encoded into
   *                this object. The embeddedFDF object should not be a template
   *                document or contain embedded FDFs of itself.
   * @param password The password for optional encryption. To do not want
   *                 encryption, specify null or an empty string.
   * @exception FDFBadParameterException is thrown if a null embedded object
   *         is specified.
   * @exception FDFEmbeddedFDFsException if the embedded object contains embedded
   *  FDFs of its own.
   * @exception FDFIncompatibleFDFException if the embedded object or the target
   * is a template document.
   */
  public void EmbedFDF(FDFDoc embeddedFDF, String password) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException {
    if (embeddedFDF == null)
      throw new FDFBadParameterException("embeddedFDF is null"); //$NON-NLS-1$
    // The embedded document may hold neither templates nor embeds of its own. This document must
    // not be a template but may already hold embeds, so several FDFs can be embedded in turn.
    // After the first embed, field methods on this document throw FDFEmbeddedFDFsException.
    embeddedFDF.ThrowIfTemplatesOrEmbeddedFDFs();
    ThrowIfTemplates();
    EncryptAndEmbedFDF(embeddedFDF, password);
  }

  /**
   * Serializes embeddedFDF, encrypts it when a non-empty password is given, and flate-compresses
   * it. It then appends a Filespec to this document's EmbeddedFDFs array, creating the array on
   * first use; earlier embeds are kept. Size holds the length before compression. RC4 keeps the
   * length, so Size equals the serialized size. CheckSum is the MD5 of the compressed bytes
   * exactly as stored.
   */
  private void EncryptAndEmbedFDF(FDFDoc embeddedFDF, String password) {
    byte[] key = null;
    byte[] aMD5;
    FDFDict rootDict, fdfDict;
    FDFArray efArray;
    byte[] embeddedByteArray = embeddedFDF.toByteArray();
    int fileSize, streamLen;
    byte[] compressedbuf;
    FDFDict nodeDict, nodeDescDict, streamDict, paramsDict;

    // Null and "" both mean no encryption. No EncryptionRevision is written, and ExtractIthFDF
    // later reads the embed as plain FDF.
    if (password != null && !password.equals("")) { //$NON-NLS-1$
      key = makeEncryptionKey(password);
    }
    rootDict = store.getRootDict();
    fdfDict = store.getFdfDict();
    // Every embed sets Root Version to 1.4, replacing whatever SetFDFVersion stored.
    rootDict.put(Version_K, new FDFName(OnePointFour_K));
    if (key != null) {
      // Encryption comes before compression, and ExtractIthFDF decrypts after the stream filter is
      // removed. Swapping these steps breaks reading.
      EncryptFDFHaveKey(key, embeddedByteArray, embeddedByteArray);
    }
    fileSize = embeddedByteArray.length;
    compressedbuf = flateEncode(embeddedByteArray);
    streamLen = compressedbuf.length;
    // The checksum covers the compressed bytes, not the serialized FDF.
    aMD5 = (new MD5()).digest(compressedbuf);
    try {
      efArray = fdfDict.get(EmbeddedFDFs_K).arrayValue();
    } catch (UnexpectedTypeException e) {
      efArray = new FDFArray(1);
      fdfDict.put(EmbeddedFDFs_K, efArray);
    }
    nodeDict = new FDFDict(2);
    // The Filespec and the descriptor are registered as indirect objects in this store. The
    // descriptor must be indirect because it carries the stream.
    nodeDict.makeIndirect(store);
    nodeDescDict = new FDFDict(password != null ? 6 : 5);
    nodeDescDict.makeIndirect(store);
    streamDict = new FDFDict(1);
    // streamDict becomes the EF entry, and its F key points at the descriptor; ExtractIthFDF
    // follows exactly this EF/F path.
    streamDict.put(FlagsF_K, nodeDescDict);
    nodeDict.put(Type_K, new FDFName(Filespec_K));
    nodeDict.put(EF_K, streamDict);

    nodeDescDict.put(Filter_K, new FDFName(FlateDecode_K));
    nodeDescDict.put(Length_K, new FDFInteger(streamLen));
    nodeDescDict.put(Type_K, new FDFName(EmbeddedFile_K));
    nodeDescDict.put(Subtype_K, new FDFName(cAPPL_FDF_K));
    if (key != null)
      nodeDescDict.put(EncryptionRevision_K, new FDFInteger(k_iEncryptionRevision));

    paramsDict = new FDFDict(2);
    paramsDict.put(CheckSum_K, new FDFString(aMD5, true));
    paramsDict.put(Size_K, new FDFInteger(fileSize));
    nodeDescDict.put(Params_K, paramsDict);
    nodeDescDict.attachStream(compressedbuf);
    efArray.put(nodeDict);
  }

  /**
   * Extracts the indicated embedded file to disk using the name specified
   * in the FDF and an optional prefix. You can use this method
   * to extract embedded files from FDF files that you've received from
   * others. Received FDF files can be opened using the first constructor
   * for an FDFDoc.
   *
   * @param fieldName the name of the field whose value holds the embedded file
   * @param prefix a prefix to prepend to the name; you can use this to
   *               determine where the embedded file will reside in the file
   *               system
   * @param ignorePath specified as true, the name stored in the FDF is used
   *               (with the prefix prepended, if any) even when a prefix is given
   * @return a two-element array. The first item is the absolute name of
   *          the extracted file. The second item is the subtype of the file,
   *          retrieved from the FDF, or an empty string if there is none.
   *          null is returned if the FDF has an unexpected structure.
   * @exception FDFBadParameterException is thrown if a null field name
   *         is specified.
   * @exception FDFEmbeddedFDFsException if the target object contains embedded FDFs.
   * @exception FDFNoValueException is thrown if the specified field has no
   * embedded file value.
   * @exception FDFBadFDFException is thrown if the FDF is damaged.
   * @exception FDFFieldNotFoundException is thrown if the specified field
   *         could not be found in the target object.
   * @exception FDFIncompatibleFDFException if the target object is a template
   * document.
   * @exception FDFFileSysErrException is thrown if there is a problem with
   * the file system.
   */
  public String[] ExtractAttachment(String fieldName, String prefix, boolean ignorePath) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFBadFDFException, FDFFieldNotFoundException, FDFNoValueException, FDFFileSysErrException {
    FDFObj fieldValue, embeddedFile;
    String oneToSave;
    File fileObj;
    FileOutputStream fileStream;

    ThrowIfTemplatesOrEmbeddedFDFs();
    oneToSave = null;
    // Template and embed checks come first, then the field lookup, so a null or unknown field name
    // fails before anything is written.
    fieldValue = getFieldDict(fieldName, false).get(V_K);
    embeddedFile = FDFNull.getFDFNull();
    try {
      if (fieldValue.type() == FDFObjStore.Dict) {
        FDFObj efValueObj;

        efValueObj = fieldValue.dictValue().get(EF_K);
        if (efValueObj.type() == FDFObjStore.Dict)
          embeddedFile = efValueObj.dictValue().get(F_K);
      }
      // The value must be a dictionary whose EF/F is a stream; anything else is
      // FDFNoValueException.
      if (embeddedFile.type() != FDFObjStore.Dict || !embeddedFile.dictValue().hasStream())
        throw new FDFNoValueException();

      oneToSave = prefix;
      // A non-empty prefix without ignorePath is used as the full target path. Otherwise the
      // stored F name is cut down by baseFileName and, with ignorePath and a non-empty prefix,
      // prefixed. Example: stored "dir/report.pdf" with prefix "/tmp/" and ignorePath true gives
      // "/tmp/report.pdf". Prefix "/tmp/out.pdf" with ignorePath false gives "/tmp/out.pdf".
      if (prefix == null || prefix.equals("") || ignorePath) { //$NON-NLS-1$
        FDFObj fileNameObj;

        fileNameObj = fieldValue.dictValue().get(F_K);
        // An F that is not a string, such as a file specification dictionary, leaves no name; this
        // ends in FDFFileSysErrException.
        if (fileNameObj.type() == FDFObjStore.String) {
          oneToSave = baseFileName(fileNameObj.stringValue());
          if (oneToSave != null && ignorePath && prefix != null && !prefix.equals("")) //$NON-NLS-1$
            oneToSave = prefix + oneToSave;
        } else
          oneToSave = null;
      }
      if (oneToSave != null) {
        FDFObj subtypeValueObj;
        String subTypeValue = ""; //$NON-NLS-1$

        fileObj = new File(oneToSave);
        // A relative name resolves against the current working directory, and the resolved path is
        // what is returned.
        oneToSave = fileObj.getAbsolutePath();
        fileStream = new FileOutputStream(fileObj);
        try {
          fileStream.write(embeddedFile.dictValue().getFilteredStream());
        } finally {
          fileStream.close();
        }
        // Subtype is read after the file is written; a missing or non-name Subtype gives "".
        subtypeValueObj = embeddedFile.dictValue().get(Subtype_K);
        if (subtypeValueObj.type() == FDFObjStore.Name)
          subTypeValue = subtypeValueObj.nameValue();
        return new String[] {oneToSave, subTypeValue};
      } else {
        throw new FDFFileSysErrException("unable to resolve location to save File to"); //$NON-NLS-1$
      }
    } catch (FileNotFoundException e) {
      throw new FDFFileSysErrException(e.getMessage());
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    } catch (UnexpectedTypeException e) {
    }
    // Reached only after an UnexpectedTypeException from the accessors above.
    return null;
  }

  /**
   * Keeps only the text after the last '/', '\' or ':'. "C:\tmp\a.txt" and "../a.txt" both give
   * "a.txt". Returns null for names that end in a separator or reduce to "." or "..", which the
   * caller reports as an unresolvable location.
   */
  private static String baseFileName(String name) {
    int cut = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
    String base = name.substring(cut + 1);
    if (base.equals("") || base.equals(".") || base.equals("..")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return null;
    return base;
  }

  /**
   * Extracts data appended to the specified FDF file to the indicated
   * file on disk. You can treat this data as
   * an FDF in its own right.
   *
   * @param fileName the name of the file to receive your data
   * @exception FDFBadParameterException is thrown if a null or empty file name is passed.
   * @exception FDFEmbeddedFDFsException if the target FDFDoc contains embedded FDFs.
   * @exception FDFIncompatibleFDFException is thrown when ExtractAppendSaves is
   * called with an object that represents an FDF template.
   * @exception FDFNoAppendSavesException is thrown if there is no appended data
   *                 in the specified FDF file
   * @exception FDFFileSysErrException if there is an error writing data to the
   * filesystem.
   */
  public void ExtractAppendSaves(String fileName) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFFileSysErrException, FDFNoAppendSavesException {
    FileOutputStream fileStream;
    FDFObj differences;

    if (fileName == null || fileName.equals("")) //$NON-NLS-1$
      throw new FDFBadParameterException("fileName is null or empty"); //$NON-NLS-1$

    ThrowIfTemplatesOrEmbeddedFDFs();
    differences = store.getFdfDict().get(Differences_K);
    // Differences must be a stream; a missing entry or any other type means there is nothing to
    // extract.
    if (!differences.isStream())
      throw new FDFNoAppendSavesException();

    try {
      fileStream = new FileOutputStream(fileName);
      try {
        fileStream.write(differences.dictValue().getFilteredStream());
      } finally {
        fileStream.close();
      }
    } catch (FDFBadFDFException e) {
      throw new FDFNoAppendSavesException();
    } catch (FileNotFoundException e) {
      throw new FDFFileSysErrException(e.getMessage());
    } catch (IOException e) {
      throw new FDFFileSysErrException(e.getMessage());
    } catch (UnexpectedTypeException e) {
    }
  }

  /**
   * Returns the version of Forms Data Format used to create this file
   *
   * @return the version
   */
  public String GetFDFVersion() {
    FDFDict rootDict;
    // The default when Root has no Version name. The header written by appendToByteArray is
    // %FDF-1.2 whatever this value is.
    String theVersion = "1.2"; //$NON-NLS-1$

    rootDict = store.getRootDict();
    if (rootDict.hasKey(Version_K)) {
      FDFObj versionObj;

      versionObj = rootDict.get(Version_K);
      try {
        if (versionObj.type() == FDFObjStore.Name)
          theVersion = versionObj.nameValue();
      } catch (UnexpectedTypeException e) {
      }
    }
    return theVersion;
  }

  /**
   * Sets the version of FDF for this document. This affects future
   * calls to GetFDFVersion.
   *
   * @param newVersion the version to set
   * @exception FDFBadParameterException is thrown if a null version is passed
   *                    or the length is not 3 characters or the version
   *                    is not supported (not a "1.n" version).
   */
  public void SetFDFVersion(String newVersion) throws FDFBadParameterException {
    if (newVersion == null)
      throw new FDFBadParameterException("newVersion is null"); //$NON-NLS-1$
    // Only "1." followed by exactly one character passes, e.g. "1.4"; "1.10" fails on length.
    if (!(newVersion.length() == 3 && newVersion.substring(0, 2).equals("1."))) //$NON-NLS-1$
      throw new FDFBadParameterException("\"" + newVersion + "\" is an invalid FDF Version string"); //$NON-NLS-1$ //$NON-NLS-2$
    FDFDict rootDict = store.getRootDict();
    // Versions below 1.3 are stored by omission. SetFDFVersion("1.1") removes the key, and
    // GetFDFVersion then reports "1.2".
    rootDict.removeKey(Version_K);
    if (newVersion.charAt(2) >= '3') {
      rootDict.put(Version_K, new FDFName(newVersion));
    }
  }

  /**
   * Returns the value of the optional Status field for this FDF file.
   * @return the status
   * @exception FDFEmbeddedFDFsException if the target FDFDoc contains embedded FDFs.
   * @exception FDFIncompatibleFDFException is thrown when GetStatus is
   * called with an object that represents an FDF template.
   */
  public String GetStatus() throws FDFIncompatibleFDFException, FDFEmbeddedFDFsException {
    FDFDict fdfDict;
    // Returns null when Status is missing or not a string.
    String status = null;

    ThrowIfTemplatesOrEmbeddedFDFs();
    fdfDict = store.getFdfDict();
    if (fdfDict.hasKey(Status_K)) {
      FDFObj statusObj;

      statusObj = fdfDict.get(Status_K);
      try {
        if (statusObj.type() == FDFObjStore.String)
          status = statusObj.stringValue();
      } catch (UnexpectedTypeException e) {
      }
    }
    return status;
  }

  /**
   * Sets the optional Status field in the target FDF. This affects future
   * calls to GetStatus.
   *
   * @param newStatus new value for the status field
   * @exception FDFEmbeddedFDFsException if the target FDFDoc contains embedded FDFs.
   * @exception FDFIncompatibleFDFException is thrown when SetStatus is
   * called with an object that represents an FDF template.
   * @exception FDFBadParameterException is thrown if a null status value is passed.
   */
  public void SetStatus(String newStatus) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException {
    if (newStatus == null)
      throw new FDFBadParameterException("newStatus is null"); //$NON-NLS-1$
    ThrowIfTemplatesOrEmbeddedFDFs();
    store.getFdfDict().put(Status_K, new FDFString(newStatus));
  }

  /**
   * Returns the file name of the PDF associated with the target FDF.
   *
   * @return the name of the file associated
   * @exception FDFIncompatibleFDFException is thrown when GetFile is
   * called with an object that represents an FDF template.
   */
  public String GetFile() throws FDFIncompatibleFDFException {
    FDFDict fdfDict;
    String fileName = null;

    ThrowIfTemplates();
    fdfDict = store.getFdfDict();
    if (fdfDict.hasKey(F_K)) {
      FDFObj fileObj;

      fileObj = fdfDict.get(F_K);
      try {
        if (fileObj.type() == FDFObjStore.String)
          fileName = fileObj.stringValue();
      } catch (UnexpectedTypeException e) {
      }
    }
    return fileName;
  }

  /**
   * Sets the file name in the target FDF. This affects future calls to
   * GetFile.
   *
   * @param newFile new filename value for the F attribute
   * @exception FDFBadParameterException is thrown if a null file name is passed.
   * @exception FDFIncompatibleFDFException is thrown when SetFile is
   * called with an object that represents an FDF template.
   */
  public void SetFile(String newFile) throws FDFBadParameterException, FDFIncompatibleFDFException {
    if (newFile == null)
      throw new FDFBadParameterException("newFile is null"); //$NON-NLS-1$
    ThrowIfTemplates();
    store.getFdfDict().put(F_K, new FDFString(newFile));
  }

  /**
   * Sets the file specification of the FDF file.
   *
   * @param fileSpec A FDFFileSpec object that represents the PDF file specification
   *                 to be associated with the FDF.
   * @exception FDFBadParameterException is thrown if a null FileSpec object is passed.
   * @exception FDFIncompatibleFDFException is thrown when SetFileEx is
   * called with an object that represents an FDF template.
   */
  public void SetFileEx(FDFFileSpec fileSpec) throws FDFBadParameterException, FDFIncompatibleFDFException {
    FDFObj fileSpecObj;

    if (fileSpec == null)
      throw new FDFBadParameterException("fileSpec is null"); //$NON-NLS-1$
    ThrowIfTemplates();
    fileSpecObj = fileSpec.getFileSpecObj();
    // A file spec whose object is null leaves F unchanged.
    if (fileSpecObj.type() != FDFObjStore.Null)
      store.getFdfDict().put(F_K, fileSpecObj);
  }

  /**
   * Sets the target frame of the target FDF.
   *
   * @param targetFrame the new target frame
   * @exception FDFBadParameterException is thrown if a null target frame is passed.
   * @exception FDFIncompatibleFDFException is thrown when SetTargetFrame is
   * called with an object that represents an FDF template.
   */
  public void SetTargetFrame(String targetFrame) throws FDFBadParameterException, FDFIncompatibleFDFException {
    if (targetFrame == null)
      throw new FDFBadParameterException("targetFrame is null"); //$NON-NLS-1$
    ThrowIfTemplates();
    store.getFdfDict().put(Target_K, new FDFString(targetFrame));
  }

  /**
   * Gets the ID of the target FDF.
   *
   *
   * @param index 0 gets the permanent ID, 1 gets the revision ID
   * @exception FDFBadParameterException is thrown if the value passed is not 0 or 1.
   * @exception FDFIncompatibleFDFException is thrown when GetID is
   * called with an object that represents an FDF template.
   * @return the corresponding FDFDoc ID or null
   */
  public byte [] GetID(int index)throws FDFBadParameterException, FDFIncompatibleFDFException {
    FDFDict fdfDict;
    byte [] IDBytes = null;

    if (index != 0 && index != 1)
      throw new FDFBadParameterException("specified index out of range: must be 0 or 1"); //$NON-NLS-1$
    ThrowIfTemplates();
    fdfDict = store.getFdfDict();

    if (fdfDict.hasKey(ID_K)) {
      FDFObj IDObj;

      IDObj = fdfDict.get(ID_K);
      try {
        // Returns null when ID is missing, is not an array, or holds no string at index.
        if (IDObj.type() == FDFObjStore.Array) {
          FDFObj subObj = IDObj.arrayValue().get(index);
          if (subObj.type() == FDFObjStore.String) {
            IDBytes = subObj.bytesValue();
          }
        }

      }
      catch (UnexpectedTypeException e) {
      }
    }
    return IDBytes;
  }


  /**
   * Sets an entry of the ID array in the target FDF.
   *
   *
   * @param index 0 sets the permanent ID, 1 sets the revision ID
   * @param newID The new ID array
   * @throws FDFBadParameterException if newID is null or the index is not 0 or 1
   * @throws FDFIncompatibleFDFException
   */
  public void SetID(int index, byte[] newID)throws FDFBadParameterException, FDFIncompatibleFDFException {
    if(newID == null)
      throw new FDFBadParameterException("ID array is null"); //$NON-NLS-1$

    if (index != 0 && index != 1)
      throw new FDFBadParameterException("specified index out of range: must be 0 or 1"); //$NON-NLS-1$

    ThrowIfTemplates();

    FDFDict fdfDict = store.getFdfDict();
    FDFObj IDArray = fdfDict.get(ID_K);
    // Stored as a hex string; prepareDocForSave also forces existing ID strings to hex before
    // writing.
    FDFObj newIDObj = new FDFString(newID, true /* we want a hex string for writing*/);
    try {
      // An existing ID array is updated in place at index and keeps its other entry. Otherwise a
      // new two-slot array is created holding only this entry.
      if(IDArray.type()==FDFObjStore.Array) {
        IDArray.arrayValue().put(newIDObj, index);
      }
      else {
        FDFObj newIDArray = new FDFArray(2);
        newIDArray.arrayValue().put(newIDObj, index);
        fdfDict.put(ID_K, newIDArray);
      }
    }
    catch (Exception e) {
    }
  }


  /**
   * Returns an array of the names of fields in the FDF.
   *
   * A more in-depth description of this method can be found in the FDF Toolkit
   * Developer's Guide.
   *
   * @return an array containing strings with the fully qualified names of each
   *         field.
   * @exception FDFIncompatibleFDFException is thrown when GetFieldNames
   *         is called on an FDFDoc object that represents an STDM.
   */
  public String[] GetFieldNames() throws FDFIncompatibleFDFException {
    ThrowIfTemplates();
    // Builds the map without inserting a Fields array. Names come out in HashMap order, not
    // document order, and include terminal fields only.
    ensureFieldMap(false);
    return (String[]) fieldsToDictsMap.keySet().toArray(new String[] {});
  }

  /**
   * Returns an Iterator for the names of fields in the FDF. The field names are
   * String objects
   *
   * @return an iterator containing strings with the fully qualified names of
   *         each field.
   * @exception FDFIncompatibleFDFException is thrown when GetFieldNameIterator
   *         is called on an FDFDoc object that represents an STDM.
   */
  public Iterator GetFieldNameIterator() throws FDFIncompatibleFDFException {
    ArrayList list;

    ThrowIfTemplates();
    list = new ArrayList();
    // The iterator runs over a copy, so removing through it does not change the document.
    list.addAll(Arrays.asList(GetFieldNames()));
    return list.iterator();
  }

  /**
   * Returns the value of a nonarray field.
   *
   *
   * @param fieldName the fully qualified (X.Y.Z) name of the field whose
   *        value is to be returned
   * @return a string with the value of the specified field
   * @exception FDFBadParameterException is thrown if a null fieldName is passed.
   * @exception FDFFieldNotFoundException is thrown if the specified field could
   *                 not be found.
   * @exception FDFIncompatibleFDFException is thrown if GetValue is called on an
   *            FDFDoc object that represents an STDM.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFNoValueException if the specified field has no value
   * @exception FDFValueIsArrayException is thrown if the desired field is
   *                    an array.
   */
  public String GetValue(String fieldName) throws FDFBadParameterException, FDFFieldNotFoundException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFNoValueException, FDFValueIsArrayException {
    return GetNthValue(fieldName, -1);
  }


  /**
   * Returns the value(s) of a (possibly) arrayed field.
   *
   *
   * @param fieldName the fully qualified name of the field
   * @param index the index of the desired field value of "array" fields; use
   * "-1" for a single field
   * @return a string with the value(s) of the field
   * @exception FDFBadParameterException is thrown if a null fieldName is passed.
   * @exception FDFFieldNotFoundException is thrown if the specified field could
   *                 not be found.
   * @exception FDFIncompatibleFDFException is thrown if GetNthValue is called on an
   *            FDFDoc object that represents an STDM.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFNoValueException if the specified field has no value or the
   *            index exceeds the array length
   * @exception FDFValueIsArrayException is thrown if the desired field is
   *                    an array and the index specified is less than 0.
   */
  public String GetNthValue(String fieldName, int index) throws FDFBadParameterException, FDFFieldNotFoundException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFNoValueException, FDFValueIsArrayException {
    FDFDict fieldDict;
    String info = null;

    if (fieldName == null)
      throw new FDFBadParameterException("fieldName is null"); //$NON-NLS-1$
    ThrowIfTemplatesOrEmbeddedFDFs();
    fieldDict = getFieldDict(fieldName, false);
    try {
      FDFObj valueObj;

      valueObj = fieldDict.get(V_K);
      // index is consulted only for array values. For a plain value it is ignored, so
      // GetNthValue(name, 5) on a single string returns that string.
      if (valueObj.type() == FDFObjStore.Array) {
        if (index < 0)
          throw new FDFValueIsArrayException("value for field " + fieldName + " is an array."); //$NON-NLS-1$ //$NON-NLS-2$
        else if (index >= valueObj.arrayValue().size())
          throw new FDFNoValueException("specified index exceeds array length"); //$NON-NLS-1$
        valueObj = valueObj.arrayValue().get(index);
      }
      // Strings are decoded with the document encoding; names are returned as stored. Any other
      // type, such as a number, counts as no value.
      if (valueObj.type() == FDFObjStore.String)
                         // allow for other Asian encodings
        info = ((FDFString) valueObj.objValue()).stringValue(encoding);
      else if (valueObj.type() == FDFObjStore.Name)
        info = valueObj.nameValue();
      else
        throw new FDFNoValueException("field \"" + fieldName + "\" has no value"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (UnexpectedTypeException e) {
    }
    return info;
  }

  /**
   * Sets the value of a nonarrayed field.
   *
   *
   * @param fieldName The fully qualified field name ("X.Y.Z").
   * @param newValue The new value (not a percent-encoded string) to set
   *                 for the nonarrayed field. If the field does not yet exist, SetValue
   *                 will create it.
   * @exception FDFBadParameterException is thrown if a null fieldName is passed.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFCantInsertFieldException is thrown if the specified field
   *            could not be inserted.
   */
  public void SetValue(String fieldName, String newValue) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    SetValues(fieldName, new String[] { newValue });
  }

  /**
   *Sets the values of an (possibly) arrayed field. The newValues vector
   * contains each of the new values for an arrayed value or the one-element
   * value of a nonarrayed field.
   *
   *
   * @param fieldName the fully qualified name of the field; if the
   *    field does not exist, SetValues creates it.
   * @param newValues a vector containing one or more strings for the values
   *        to be applied to the field
   * @exception FDFBadParameterException is thrown if:
   *                    <ul>
   *                    <li>a null fieldName is passed.
   *                    <li>a null vector is passed in the newValue parameter.
   *                    <li>a zero-length vector is passed in newValue.
   *                    </ul>
   * @exception FDFEmbeddedFDFsException if the target FDFDoc contains embedded FDFs.
   * @exception FDFCantInsertFieldException is thrown if:
   *                    <ul>
   *                    <li>The field name specifies an existing but non-field dictionary.
   *                    <li>The field name specifies a T attribute that is not the last
   *                        component of the name.
   *                    <li>The field does not exist and insertion of a non-terminal
   *                        field is attempted.
   *                    <li>An existing node in the fully-qualified field name is
   *                        not a non-terminal field.
   *                    <li>The new field has no terminal component.
   *                    </ul>
   */
  public void SetValues(String fieldName, String[] newValues) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    FDFDict fieldDict;
    FDFObj newValue;
    int nValues;

    if (newValues == null)
      throw new FDFBadParameterException("newValues is null"); //$NON-NLS-1$
    if (newValues.length == 0)
      throw new FDFBadParameterException("newValues is a zero-length array"); //$NON-NLS-1$

    // The values are checked before the document is looked at or the field created.
    ThrowIfEmbeddedFDFs();
    fieldDict = getOrInsertFieldDict(fieldName);

    nValues = newValues.length;
    // One value is stored as a plain string and several as an array. SetValue(name, x) and
    // SetValues(name, {x}) therefore write the same thing, and only that form can be read back
    // with GetValue.
    if (nValues != 1) {
      int i;

      newValue = new FDFArray(nValues);
      for (i = 0; i < nValues; i++)
        ((FDFArray) newValue).put(new FDFString(newValues[i]));
    } else
      newValue = new FDFString(newValues[0]);

    fieldDict.put(V_K, newValue);
  }

  /**
   * Returns the selected option of a pull-down combo box or list box. This
   * method is useful for retrieving the value of fields that represent enumerated
   * values. You supply the name of the field and the index of the desired option,
   * and the method tells you the corresponding export value (a programmatic value)
   * and the user-oriented string that would be visible to someone looking at
   * the field as a PDF file.
   *
   *
   * @param fieldName the fully qualified name of the field
   * @param nElemNum the index of the desired element of the Opt array
   * @return a two-element string array which contains the value itself as
   *         the first element and the user-visible string as the second element.
   * @exception FDFBadParameterException is thrown if a null fieldName is passed
   *            or nElemNum is less than 0.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFFieldNotFoundException is thrown if the specified field could
   *                 not be found.
   * @exception FDFIncompatibleFDFException is thrown if GetOpt is called on a
   *            FDFDoc object that represents an STDM.
   * @exception FDFNoOptionException is thrown if the Opt entry or the selected
   *                 element is not of the expected type.
   */
  public String[] GetOpt(String fieldName, int nElemNum) throws FDFBadParameterException, FDFFieldNotFoundException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFNoOptionException {
    FDFDict fieldDict;
    String[] pszList = null;

    if (nElemNum < 0)
      throw new FDFBadParameterException("nElemNum is less than 0"); //$NON-NLS-1$

    ThrowIfTemplatesOrEmbeddedFDFs();
    fieldDict = getFieldDict(fieldName, false);

    // Returns null when the field has no Opt entry.
    if (fieldDict.hasKey(Opt_K)) {
      try {
        FDFObj optObj;
        FDFObj subOptObj;
        FDFObj value = null;
        FDFObj UIString = null;

        optObj = fieldDict.get(Opt_K);
        if (optObj.type() != FDFObjStore.Array)
          throw new FDFNoOptionException();
        subOptObj = optObj.arrayValue().get(nElemNum);
        pszList = new String[2];
        // A pair yields export and display strings; a plain string yields itself and an empty
        // display string.
        if (subOptObj.type() == FDFObjStore.Array) {
          value = subOptObj.arrayValue().get(0);
          UIString = subOptObj.arrayValue().get(1);
        } else {
          value = subOptObj;
          UIString = FDFNull.getFDFNull();
        }
        if (value.type() != FDFObjStore.String)
          throw new FDFNoOptionException();
        // Only a string export value gets this far; a name throws FDFNoOptionException. Both
        // strings are decoded with the document encoding.
        pszList[0] = ((FDFString) value.objValue()).stringValue(encoding);
        if (UIString.type() == FDFObjStore.String)
          pszList[1] = ((FDFString) UIString.objValue()).stringValue(encoding);
        else
          pszList[1] = ""; //$NON-NLS-1$
      } catch (UnexpectedTypeException e) {
      }
    }
    return pszList;
  }

  /**
   * Returns the number of elements in field's Opt array.
   *
   *
   * @param fieldName the fully qualified name of the field
   * @return an integer which is the number of elements in the option array
   * @exception FDFBadParameterException is thrown if a null fieldName is passed.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFFieldNotFoundException is thrown if the specified field could
   *                 not be found.
   * @exception FDFIncompatibleFDFException is thrown if GetOptNumElem is called on a
   *            FDFDoc object that represents an STDM.
   */
  public int GetOptNumElem(String fieldName) throws FDFBadParameterException, FDFFieldNotFoundException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException {
    FDFDict fieldDict;
    int nElems = 0;

    ThrowIfTemplatesOrEmbeddedFDFs();
    fieldDict = getFieldDict(fieldName, false);
    if (fieldDict.hasKey(Opt_K)) {
      try {
        // 0 when Opt is missing or not an array.
        nElems = fieldDict.get(Opt_K).arrayValue().size();
      } catch (UnexpectedTypeException e) {
      }
    }
    return nElems;
  }

  /**
   * Sets an entry in the options list (Opt attribute) for the field.
   *
   *
   * @param fieldName the fully qualified name of the field
   * @param nElemNum element number being set or changed
   * @param string1 a programmatic value to apply for the field's selected option
   *                (the first element of the two-element Opt array)
   * @param string2 a user-visible string to represent the selected option for the
   *                is field when treated as a PDF file (element two of the Opt field)
   * @exception FDFBadParameterException is thrown if a null fieldName or string1 is passed.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFCantInsertFieldException is thrown if:
   * <ul>
   * <li>The field name specifies an existing but
   *     non-field dictionary.
   * <li>The field name specifies a T attribute that is not the
   *         last component of the name.
   * <li>The field does not exist and insertion of a nonterminal
   *         field is attempted.
   * <li>An existing node in the fully-qualified field name is not a
   *     nonterminal field.
   * <li>The new field has no terminal component.
   * </ul>
   */
  public void SetOpt(String fieldName, int nElemNum, String string1, String string2) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    FDFDict fieldDict;
    FDFObj opt;
    FDFObj newElem;

    // A null fieldName is rejected later by getOrInsertFieldDict.
    if (string1 == null)
      throw new FDFBadParameterException("string1 is null"); //$NON-NLS-1$
    try {
      ThrowIfEmbeddedFDFs();
      fieldDict = getOrInsertFieldDict(fieldName);

      opt = fieldDict.get(Opt_K);
      // With string2 the element is an [export display] pair; without it, a plain string. GetOpt
      // reads both shapes.
      if (string2 != null) {
        newElem = new FDFArray(2);
        ((FDFArray) newElem).put(new FDFString(string1));
        ((FDFArray) newElem).put(new FDFString(string2));
      } else
        newElem = new FDFString(string1);

      if (opt.type() == FDFObjStore.Array)
        opt.arrayValue().put(newElem, nElemNum);
      else {
        FDFObj A;

        // A new Opt array is sized nElemNum + 1 to hold the requested slot. An existing Opt that
        // is not an array is replaced.
        A = new FDFArray(nElemNum + 1);
        ((FDFArray) A).put(newElem, nElemNum);
        fieldDict.put(Opt_K, A);
      }

    } catch (UnexpectedTypeException e) {
    }
  }

  /**
   * Returns the value of one of the flags (F, Ff) set for a field, or zero
   * if there is no flags value of the specified type.
   *
   *
   * @param fieldName the fully qualified name of the field whose flags are desired
   * @param dwFlagsID the type of flags desired. Use FF for annotation attributes
   *        and Ff for all other attributes.
   * @return an integer representing the flags
   * @exception FDFBadParameterException is thrown if a null fieldName or an
   *            invalid flags identifier is passed.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFFieldNotFoundException is thrown if the specified field could
   *                 not be found.
   * @exception FDFIncompatibleFDFException is thrown if GetFlags is called on a
   *            FDFDoc object that represents an STDM.
   * @exception FDFNoFlagsException is thrown if no flags exist for the field
   *                 in the target FDF
   */
  public int GetFlags(String fieldName, int dwFlagsID) throws FDFBadParameterException, FDFFieldNotFoundException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFNoFlagsException {
    FDFDict fieldDict;
    String key;
    FDFObj FlagsObj;
    int flags = 0;

    ThrowIfTemplatesOrEmbeddedFDFs();
    fieldDict = getFieldDict(fieldName, false);

    try {
      // Only F and Ff can be read; the Set and Clr variants are rejected as bad parameters.
      switch (dwFlagsID) {
      case FDFFf:
        key = FlagsFf_K;
        break;
      case FDFFlags:
        key = FlagsF_K;
        break;
      default:
        throw new FDFBadParameterException("invalid flag value specified"); //$NON-NLS-1$
      }
      // A missing or non-integer entry throws FDFNoFlagsException instead of returning zero.
      FlagsObj = fieldDict.get(key);
      if (FlagsObj.type() != FDFObjStore.Integer)
        throw new FDFNoFlagsException();
      flags = FlagsObj.integerValue();
    } catch (UnexpectedTypeException e) {
    }
    return flags;
  }

  /**
   * Sets the value of one of the entries containing flags values (F, Ff,
   * SetFf, SetF, ClrF, ClrFf) for a field within the FDF.
   *
   *
   * @param fieldName the fully qualified field name of the field to which to
   *        apply the flags
   * @param dwFlagsID the type of flags to apply.
   * @param dwFlags The bit flags to apply.
   * @exception FDFBadParameterException is thrown if a null fieldName is passed
   *            or the flags ID is illegal.
   * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
   *            contains embedded FDFs.
   * @exception FDFCantInsertFieldException is thrown if:
   * <ul>
   * <li>The field name specifies an existing but
   *     non-field dictionary.
   * <li>The field name specifies a T attribute that is not the
   *         last component of the name.
   * <li>The field does not exist and insertion of a nonterminal
   *         field is attempted.
   * <li>An existing node in the fully-qualified field name is not a
   *     nonterminal field.
   * <li>The new field has no terminal component.
   * </ul>
   */
  public void SetFlags(String fieldName, int dwFlagsID, int dwFlags) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    String key;

    // The identifier is checked before the embedded-FDF check and before any field is created.
    switch (dwFlagsID) {
    case FDFFf:
      key = FlagsFf_K;
      break;
    case FDFFlags:
      key = FlagsF_K;
      break;
    case FDFSetFf:
      key = FlagsSetFf_K;
      break;
    case FDFSetF:
      key = FlagsSetF_K;
      break;
    case FDFClearFf:
      key = FlagsClearFf_K;
      break;
    case FDFClrF:
      key = FlagsClearF_K;
      break;
    default:
      throw new FDFBadParameterException("illegal flag identifier"); //$NON-NLS-1$
    }
    ThrowIfEmbeddedFDFs();
    // Replaces the stored value; the bits are not merged with existing flags.
    getOrInsertFieldDict(fieldName).put(key, new FDFInteger(dwFlags));
  }

	
	/**
	 * Sets a relative URL to submit to  for form that has been edited
	 * with Acrobat or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theURL The URL to which to submit the form.
	 * @param flags to be put in Flags entry.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null URL (that is, theURL ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetSubmitFormAction(String fieldName, int trigger, String theURL, int flags) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    	FDFDict submitDict;

    	// The URL is checked before SetAction, so a null URL adds no action to the field.
    	if (theURL == null)
      		throw new FDFBadParameterException("theURL is null"); //$NON-NLS-1$
    	submitDict = SetAction(fieldName, trigger, SubmitForm_K);
    	submitDict.put(F_K, new FDFString(theURL));
    	// Flags of 0 writes no Flags entry.
    	if (flags != 0)
      		submitDict.put(Flags_K, new FDFInteger(flags));
  	}	
	
  	/**
  	 * Sets a relative URL to submit to for form that has been edited
  	 * with Acrobat or Reader for a given interaction event, only
  	 * submitting certain fields.
  	 *
  	 *
  	 * @param fieldName the fully qualified field name of the field to be
  	 *                  affected
  	 * @param trigger one of the constants that identifies the trigger event.
  	 * @param theURL The URL to which to submit the form.
  	 * @param flags to be put in Flags entry.
  	 * @param namedFields an array of fully qualified names of fields to be 
  	 *        submitted
  	 * 
  	 * @exception FDFBadParameterException is thrown if:
  	 *           <ul>
  	 *            <li>a null fieldName is passed.
  	 *            <li>an element of namedFields is null.
  	 *           </ul>
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 *            contains embedded FDFs.
  	 * @exception FDFCantInsertFieldException is thrown if:
  	 * <ul>
  	 * <li>The field name specifies an existing but
  	 *     non-field dictionary.
  	 * <li>The field name specifies a T attribute that is not the
  	 *         last component of the name.
  	 * <li>The field does not exist and insertion of a nonterminal
  	 *         field is attempted.
  	 * <li>An existing node in the fully-qualified field name is not a
  	 *     nonterminal field.
  	 * <li>The new field has no terminal component.
  	 * </ul>
  	 */
	public void SetSubmitByNameAction(String fieldName, int trigger, String theURL, int flags, String [] namedFields) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
	 	FDFDict submitDict;
    	submitDict = SetAction(fieldName, trigger, SubmitForm_K);
    	submitDict.put(F_K, new FDFString(theURL));
    	SubmitAndResetCommon( submitDict, flags, namedFields);
	}

	/**
	 * Sets an action of reset form for a given trigger event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @exception FDFBadParameterException is thrown if a null fieldName is passed.
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
	 public void SetResetFormAction(String fieldName, int trigger) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    	SetAction(fieldName, trigger, ResetForm_K);
  	}

	/**
	 * Sets an action of resetting specified fields for a given trigger event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param flags to be put in Flags entry.
	 * @param namedFields an array of fully qualified names of fields to be 
	 *        reset
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>an element of namedFields is null.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
	public void SetResetByNameAction(String fieldName, int trigger, int flags, String [] namedFields) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    	FDFDict resetDict;
    	resetDict = SetAction(fieldName, trigger, ResetForm_K);
    	SubmitAndResetCommon(resetDict, flags, namedFields);
  	}

  	/**
  	 * Sets a relative URL from which FDF is to be imported for form that
  	 * has been edited with Acrobat or Reader for a given interaction event.
  	 *
  	 *
  	 * @param fieldName the fully qualified field name of the field to be
  	 *                  affected
  	 * @param trigger one of the constants that identifies the trigger event.
  	 * @param theFile The path to the file from which to import the FDF.
  	 * @exception FDFBadParameterException is thrown if:
  	 *           <ul>
  	 *            <li>a null fieldName is passed.
  	 *            <li>a null file name (that is, theFile ==null) is passed.
  	 *           </ul>
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 *            contains embedded FDFs.
  	 * @exception FDFCantInsertFieldException is thrown if:
  	 * <ul>
  	 * <li>The field name specifies an existing but
  	 *     non-field dictionary.
  	 * <li>The field name specifies a T attribute that is not the
  	 *         last component of the name.
  	 * <li>The field does not exist and insertion of a nonterminal
  	 *         field is attempted.
  	 * <li>An existing node in the fully-qualified field name is not a
  	 *     nonterminal field.
  	 * <li>The new field has no terminal component.
  	 * </ul>
  	 */
  	public void SetImportDataAction(String fieldName, int trigger, String theFile) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	if (theFile == null)
      		throw new FDFBadParameterException("theFile is null"); //$NON-NLS-1$
    	SetAction(fieldName, trigger, ImportData_K).put(F_K, new FDFString(theFile));
  	}

	/**
	 * Sets JavaScript code for a form that has been edited with Acrobat or Reader
	 * for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theScript The JavaScript code to insert, as a text string.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null script (that is, theScript ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetJavaScriptAction(String fieldName, int trigger, String theScript) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	if (theScript == null)
      		throw new FDFBadParameterException("theScript is null"); //$NON-NLS-1$
    	SetAction(fieldName, trigger, JavaScript_K).put(JS_K, new FDFString(theScript));
  	}

	/**
	 * Sets the destination to which to jump for a form that has
	 * been edited with Acrobat or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theDest The destination to which to jump, as a string (not a PDF
	 *                string). An example might be "section2.title."
	 * @param destIsName Specified as TRUE if you want SetAction to treat the
	 *                   theDest parameter as though it were a PDF name (e.g., a named destination
	 *               in the document's catalog). FALSE if you want it to be treated
	 *               as a destination described by a string.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null destination (that is, theDest ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetGoToAction(String fieldName, int trigger, String theDest, boolean destIsName) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	FDFDict action;
    	FDFObj dest;

    	if (theDest == null)
      		throw new FDFBadParameterException("theDest is null"); //$NON-NLS-1$
    	action = SetAction(fieldName, trigger, GoTo_K);
    	// destIsName decides whether D is a name or a string.
    	if (destIsName)
      		dest = new FDFName(theDest);
    	else
      		dest = new FDFString(theDest);
    	action.put(D_K, dest);
  	}

	/**
	 *Sets the destination to which to jump in a different PDF
	 * file for a form that has been edited with Acrobat or Reader for a
	 *given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theDest The destination to which to jump, as a string (not a PDF
	 *                string). An example might be "section2.title."
	 * @param destIsName Specified as TRUE if you want SetAction to treat the
	 *                   theDest parameter as though it were a PDF name (e.g., a named destination
	 *                   in the document's catalog). FALSE if you want it to be treated
	 *                   as a destination described by a string.
	 * @param theFile The path to the file containing the destination.
	 * @param newWindowSet Set to TRUE to write the NewWindow entry with the
	 *                     value of newWindow; FALSE to leave it out.
	 * @param newWindow Specified as TRUE if the context for this action is a new
	 *                  application window (or instance of the external viewer). Specify false if
	 *                  you want the external viewer to open the destination in the same window in
	 *                  which the source document resides
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null destination (that is, theDest ==null) is passed.
	 *            <li>null file name (that is, theFile ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetGoToRAction(String fieldName, int trigger, String theDest, boolean destIsName, String theFile, boolean newWindowSet, boolean newWindow) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	FDFDict actionDict;
    	FDFObj dest;

    	if (theDest == null)
      		throw new FDFBadParameterException("theDest is null"); //$NON-NLS-1$
    	if (theFile == null)
      		throw new FDFBadParameterException("theFile is null"); //$NON-NLS-1$
    	actionDict = SetAction(fieldName, trigger, GoToR_K);
    	if (destIsName)
      		dest = new FDFName(theDest);
    	else
      		dest = new FDFString(theDest);
    	actionDict.put(D_K, dest);
    	actionDict.put(F_K, new FDFString(theFile));
    	// NewWindow is written only when newWindowSet is true.
    	if (newWindowSet)
      		actionDict.put(NewWindow_K, FDFBoolean.getFDFBoolean(newWindow));
  	}

	/**
	 * Sets the URI for the action to be fired for a form that has been edited
	 * with Acrobat or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theURI The URI to resolve.
	 * @param isMap Set to TRUE if the trigger for the action is a mouse-click.
	 *              For all other trigger types and cases, set to FALSE.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null URI (that is, theURI ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetURIAction(String fieldName, int trigger, String theURI, boolean isMap) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	FDFDict actionDict;

    	if (theURI == null)
      		throw new FDFBadParameterException("theURI is null"); //$NON-NLS-1$
    	actionDict = SetAction(fieldName, trigger, URI_K);
    	actionDict.put(URI_K, new FDFString(theURI));
    	// IsMap is written only when true; false leaves the entry out.
    	if (isMap)
      		actionDict.put(IsMap_K, FDFBoolean.getFDFBoolean(true));
  	}

	/**
	 * Sets a PDF named action for a form that has been edited with Acrobat
	 * or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theName The name of the named action to associate with the
	 *                field.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null action name (that is, theName ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetNamedAction(String fieldName, int trigger, String theName) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	if (theName == null)
      		throw new FDFBadParameterException("theName is null"); //$NON-NLS-1$
    	SetAction(fieldName, trigger, Named_K).put(N_K, new FDFName(theName));
  	}

	/**
	 *Sets a PDF hide action for a form that has been edited with Acrobat
	 *or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theTarget The target of the hide action in the form of a fully qualified
	 *                  field name.
	 * @param show - Set to FALSE if the action will show the field (an H entry
	 *             of false is written). TRUE if the action will hide the field.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null target name (that is, theTarget ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetHideAction(String fieldName, int trigger, String theTarget, boolean show) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	FDFDict actionDict;

    	if (theTarget == null)
      		throw new FDFBadParameterException("theTarget is null"); //$NON-NLS-1$
    	actionDict = SetAction(fieldName, trigger, Hide_K);
    	actionDict.put(T_K, new FDFString(theTarget));
    	if (!show)
      		actionDict.put(H_K, FDFBoolean.getFDFBoolean(false));
  	}

	/**
	 * Sets a PDF state action for a form that has been edited with Acrobat
	 * or Reader for a given interaction event.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected
	 * @param trigger one of the constants that identifies the trigger event.
	 * @param theTarget The target of the action in the form of a fully qualified
	 *                  field name.
	 * @param theAS New value of the AS subattribute for the target field named
	 *              in the theTarget parameter. The AS value for the state of the targeted
	 *              field that should be displayed at the conclusion of the action.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null target name (that is, theTarget ==null) is passed.
	 *            <li>a null state (that is, theAS ==null) is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetStateAction(String fieldName, int trigger, String theTarget, String theAS) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException {
    	FDFDict actionDict;

    	if (theTarget == null)
      		throw new FDFBadParameterException("theTarget is null"); //$NON-NLS-1$
    	if (theAS == null)
      		throw new FDFBadParameterException("theAS is null"); //$NON-NLS-1$
    	actionDict = SetAction(fieldName, trigger, SetState_K);
    	actionDict.put(T_K, new FDFString(theTarget));
    	actionDict.put(AS_K, new FDFString(theAS));
  	}
	
	
	/**
	 * Selection of the appearance state (AS) value for an annotation or field
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected.
	 * @param newAS the new AS value.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>a null newAS is passed.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetAS(String fieldName, String newAS) throws FDFBadParameterException, FDFCantInsertFieldException, FDFEmbeddedFDFsException, FDFIncompatibleFDFException {
    	if (newAS == null)
      		throw new FDFBadParameterException("newAS is null"); //$NON-NLS-1$
    	// Unlike the other field setters, this one also refuses template documents.
    	ThrowIfTemplatesOrEmbeddedFDFs();
    	// The state is stored as a name, not a string.
    	getOrInsertFieldDict(fieldName).put(AS_K, new FDFName(newAS));
  	}

	/**
	 *Sets the icon fit attribute to specify how the an icon should scale
	 * within a given button face.
	 *
	 *
	 * @param fieldName the fully qualified field name of the field to be
	 *                  affected.
	 * @param scaleWhen constant to specify the relative size of the annotation
	 *        and the field's rectangle.
	 * @param proportional set to TRUE if the icon is to be scaled
	 *                     proportionally, and set to FALSE to scale the icon to fill
	 *                     the annotation's rectangle.
	 * @param alignX decimal value between 0.0 and 1.0 that specifies the horizontal
	 *               placement of the icon within the annotation's rectangle. 0.0 Aligns the
	 *               icon to the left and 1.0 aligns it to the right of the rectangle. 0.5
	 *               centers it. For horizontal centering, set it to 0.5.
	 * @param alignY decimal value that specifies the vertical placement of the
	 *               icon within the annotation's rectangle. Use the same guidelines as defined
	 *             for the alignX parameter. 0.0 aligns the icon to the bottom of the rectangle,
	 *             1.0 aligns it to the top of the rectangle, and 0.5 centers the icon vertically.
	 * @exception FDFBadParameterException is thrown if:
	 *           <ul>
	 *            <li>a null fieldName is passed.
	 *            <li>any alignment decimal value is less than 0.0 or greater
	 *                than 1.0.
	 *            <li>the scale identifier is illegal.
	 *           </ul>
	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
	 *            contains embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
	public void SetIF(String fieldName, int scaleWhen, boolean proportional, double alignX, double alignY) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
		FDFDict fieldDict, IFDict;
		FDFObj helperArr;
		String scaleStr, propStr;
		// The ranges and the scale identifier are checked before the document is looked at or the
		// field created.
		if (alignX > 1.0 || alignX < 0.0 || alignY > 1.0 || alignY < 0.0)
	  		throw new FDFBadParameterException("decimal value out of 0.0 - 1.0 range"); //$NON-NLS-1$
		switch (scaleWhen) {
			case FDFAlways:
	  			scaleStr = "A"; //$NON-NLS-1$
	  			break;
			case FDFTooBig:
	  			scaleStr = "B"; //$NON-NLS-1$
	  			break;
			case FDFNever:
	  			scaleStr = "N"; //$NON-NLS-1$
	  			break;
			case FDFTooSmall:
	  			scaleStr = "S"; //$NON-NLS-1$
	  			break;
			default:
	  			throw new FDFBadParameterException("illegal scale identifier"); //$NON-NLS-1$
		}
		ThrowIfEmbeddedFDFs();
		fieldDict = getOrInsertFieldDict(fieldName);
		// A new IF dictionary replaces any existing one, so options not passed here are dropped.
		IFDict = new FDFDict();
		helperArr = new FDFArray(2);
		((FDFArray) helperArr).put(new FDFReal(alignX));
		((FDFArray) helperArr).put(new FDFReal(alignY));
		IFDict.put(A_K, helperArr);
		IFDict.put(ScaleWhen_K, new FDFName(scaleStr));
		// S is P for proportional and A otherwise. The alignment pair goes in A as [alignX
		// alignY].
		propStr = proportional ? "P" : "A"; //$NON-NLS-1$ //$NON-NLS-2$
		IFDict.put(S_K, new FDFName(propStr));
		fieldDict.put(IF_K, IFDict);
	}

  	/**
  	 * Adds a named JavaScript script as a global script to
  	 * an FDF file. Global scripts are
  	 * actually JavaScript procedures and global member variables for the field
  	 * in the form.
  	 *
  	 *
  	 * @param scriptName string name of the script
  	 * @param script the script itself to add; the name and script are appended
  	 * to the Doc array.
  	 * @exception FDFBadParameterException is thrown if a null scriptName or script
  	 * parameter is specified.
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 *  contains embedded FDFs.
  	 * @exception FDFIncompatibleFDFException is thrown if the target FDFDoc object
  	 *  is a template.
  	 */
  	public void AddDocJavaScript(String scriptName, String script) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFIncompatibleFDFException {
    	FDFDict fdfDict;
    	FDFObj js, scriptsArray;

    	if (scriptName == null)
      		throw new FDFBadParameterException("scriptName is null"); //$NON-NLS-1$
    	if (script == null)
      		throw new FDFBadParameterException("script is null"); //$NON-NLS-1$
    	ThrowIfTemplatesOrEmbeddedFDFs();
    	fdfDict = store.getFdfDict();
    	js = fdfDict.get(JavaScript_K);
    	try {
      		// A JavaScript entry that is not a dictionary is replaced, and its content is lost.
      		if (js.type() != FDFObjStore.Dict) {
        		js = new FDFDict();
        		fdfDict.put(JavaScript_K, js);
      		}
      		scriptsArray = js.dictValue().get(Doc_K);
      		if (scriptsArray.type() != FDFObjStore.Array) {
        		scriptsArray = new FDFArray(2);
        		js.dictValue().put(Doc_K, scriptsArray);
      		}
      		// Doc holds name and script pairs in sequence. Each call appends a pair without
      		// looking for an existing name, so repeated names accumulate.
      		scriptsArray.arrayValue().put(new FDFString(scriptName));
      		scriptsArray.arrayValue().put(StreamOrString(script));
    	} catch (UnexpectedTypeException e) {
    	}
  	}

  	/**
  	 * Sets the JavaScript to be executed immediately before or after an
  	 * FDF file is imported into a form document. The script needs to be executed
  	 * in the application that imports and appends the FDF file.
  	 *
  	 *
  	 * @param script the new script. The representation is automatically
  	 * changed to an FDF stream if the script is longer than 256 characters.
  	 * @param before true to set the Before entry, false to set the After entry.
  	 * @exception FDFBadParameterException is thrown if you specify a null script.
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 *  contains embedded FDFs.
  	 * @exception FDFIncompatibleFDFException is thrown if the target FDFDoc object
  	 *  is a template.
  	 */
  	public void SetOnImportJavaScript(String script, boolean before) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFIncompatibleFDFException {
    	FDFDict fdfDict;
    	FDFObj js;

    	if (script == null)
      		throw new FDFBadParameterException("script is null"); //$NON-NLS-1$
    	ThrowIfTemplatesOrEmbeddedFDFs();
    	fdfDict = store.getFdfDict();
    	js = fdfDict.get(JavaScript_K);
    	if (js.type() != FDFObjStore.Dict) {
      		js = new FDFDict();
      		fdfDict.put(JavaScript_K, js);
    	}
    	try {
      		// Before and After each hold one script; a new call replaces the previous one.
      		js.dictValue().put(before ? Before_K : After_K, StreamOrString(script));
    	} catch (UnexpectedTypeException e) {
    	}
  	}

  	private FDFObj StreamOrString(String script) {
    	FDFDict streamDict;
    	byte[] compressedScript;

    	// Scripts longer than 256 characters become a flate-compressed indirect stream whose
    	// Length is the compressed size. Scripts of 256 characters or fewer stay inline strings.
    	// The count is in chars, not encoded bytes: a 257-char script is stored as a stream.
    	if (script.length() > 256) {
      		streamDict = new FDFDict();
      		streamDict.makeIndirect(this.store);
      		compressedScript = flateEncode(FDFString.StringToFDFBytes(script));
      		streamDict.put(Length_K, new FDFInteger(compressedScript.length));
      		streamDict.put(Filter_K, new FDFName(FlateDecode_K));
      		streamDict.attachStream(compressedScript);
      		return streamDict;
    	} else
      		return new FDFString(script);
  	}

  	/**
  	 * Sets the action of importing data from a template document. You use
  	 * this method to prepare an FDF file that specifies the template document's
  	 * action of loading the merged FDF file.
  	 *
  	 *
  	 * @param newPage specified as true if this attribute is to reside on its own
  	 * page. When Acrobat or Reader outputs the form, it should create an actual
  	 * page with the specified document. If the template document has multiple
  	 * pages, it can have multiple Page attributes, making the FDF file specify
  	 * an N-up form.
  	 * @param fileSpec a FileSpec object that specifies the
  	 * template data file. If you specify null, the action causes Acrobat
  	 * or Reader to page through the forms, searching for the one with the
  	 * specified name.
  	 * @param templateName the name of the embedded template or STDM document
  	 * @param doRename to allow for values to be merged into top-level field
  	 * names, specify TRUE. If you want Acrobat or Reader to retain the top-level
  	 * field names, specify FALSE.
  	 * @exception FDFBadParameterException is thrown if a null templateName is
  	 * specified.
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 *  already contains embedded FDFs.
  	 * @exception FDFIncompatibleFDFException is thrown if the target FDFDoc object
  	 *  already contains a Fields array.
  	 */
  	public void AddTemplate(boolean newPage, FDFFileSpec fileSpec, String templateName, boolean doRename) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFIncompatibleFDFException {
    	FDFDict fdfDict, subTemplateDict, templateRef;
    	FDFObj pagesObj, templatesObj;

    	if (templateName == null)
      		throw new FDFBadParameterException("templateName is null"); //$NON-NLS-1$
    	try {
      		fdfDict = store.getFdfDict();
      		// Templates cannot coexist with a Fields array or with embedded FDFs in the FDF
      		// dictionary.
      		if (fdfDict.get(Fields_K).type() == FDFObjStore.Array)
        		throw new FDFIncompatibleFDFException();
      		if (fdfDict.get(EmbeddedFDFs_K).type() == FDFObjStore.Array)
        		throw new FDFEmbeddedFDFsException();
      		pagesObj = fdfDict.get(Pages_K);

      		// Rename is written only as false; when doRename is true the entry is left out.
      		subTemplateDict = new FDFDict(doRename ? 1 : 2);

      		templateRef = new FDFDict(fileSpec == null ? 1 : 2);
      		subTemplateDict.put(TRef_K, templateRef);
      		if (fileSpec != null) {
        		FDFObj fileSpecObj = fileSpec.getFileSpecObj();

        		// A file spec that yields the null object adds no F, so TRef then holds only Name.
        		if (fileSpecObj.type() != FDFObjStore.Null)
          			templateRef.put(F_K, fileSpecObj);
      		}
      		templateRef.put(Name_K, new FDFString(templateName));

      		if (!doRename)
        		subTemplateDict.put(Rename_K, FDFBoolean.getFDFBoolean(false));

      		// The first template always starts a new page, whatever newPage says, because there is
      		// no page to add it to yet.
      		if (pagesObj.type() != FDFObjStore.Array) {
        		pagesObj = new FDFArray(1);
        		pagesObj.makeIndirect(store);
        		fdfDict.put(Pages_K, pagesObj);
        		newPage = true;
      		}
      		if (newPage) {
        		FDFObj pageDictObj;

        		pageDictObj = new FDFDict(1);
        		pagesObj.arrayValue().put(pageDictObj);
        		templatesObj = new FDFArray(1);
        		templatesObj.makeIndirect(store);
        		pageDictObj.dictValue().put(Templates_K, templatesObj);
      		} else {
        		// Otherwise the template joins the Templates array of the last page, the same
        		// place getFieldsContainerDict looks.
        		templatesObj = pagesObj.arrayValue().get(pagesObj.arrayValue().size() - 1);
        		templatesObj = templatesObj.dictValue().get(Templates_K);
      		}
      		templatesObj.arrayValue().put(subTemplateDict);
      		invalidateFieldMap(); // template document may have caused destruction
                            // of previous fields array
    	} catch (UnexpectedTypeException e) {
    	}
  	}

  	/**
  	 * Removes an arbitrary FDF file entry from the document or a
  	 * field value, Opt entry, or flags entries from a field. You can use this
  	 * method to remove unwanted FDF attributes from an outgoing FDF.
  	 *
  	 *
  	 * @param fieldName the fully qualified field name of the field to be
  	 *                  affected; not used for document entries
  	 * @param itemType identifier of the entry to remove. Field entries
  	 * (V, Opt, Ff, SetFf, ClrFf, F, SetF, ClrF, AP, AS, A, AA, APRef, IF) are
  	 * removed from the named field; document entries (Status, F, ID, Target,
  	 * Encoding, JavaScript, Differences) are removed from the FDF dictionary.
  	 * @exception FDFBadParameterException is thrown if a null field name is
  	 *  specified for a field entry or you pass an illegal item identifier.
  	 * @exception FDFEmbeddedFDFsException is thrown if the target FDFDoc object
  	 * already contains embedded FDFs.
  	 * @exception FDFIncompatibleFDFException is thrown if the target FDFDoc object
  	 *  is already formatted as a template.
  	 *@exception FDFFieldNotFoundException if the target field could not be found
  	 *         in the FDFDoc object.
  	 */
  	public void RemoveItem(String fieldName, int itemType) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFFieldNotFoundException {
    	FDFDict dict;
    	String key;
    	boolean inDoc = false; // remove from doc or field?

    	switch (itemType) {
    	case FDFValue:
      		key = V_K;
      		break;
    	case FDFOpt:
      		key = Opt_K;
      		break;
    	case FDFFf:
      		key = FlagsFf_K;
      		break;
    	case FDFSetFf:
      		key = FlagsSetFf_K;
      		break;
    	case FDFClearFf:
      		key = FlagsClearFf_K;
      		break;
    	case FDFFlags:
      		key = FlagsF_K;
      		break;
    	case FDFSetF:
      		key = FlagsSetF_K;
      		break;
    	case FDFClrF:
      		key = FlagsClearF_K;
      		break;
    	case FDFAP:
      		key = AP_K;
      		break;
    	case FDFAS:
      		key = AS_K;
      		break;
    	case FDFAction:
      		key = A_K;
      		break;
    	case FDFAA:
      		key = AA_K;
      		break;
    	case FDFAPRef:
      		key = APRef_K;
      		break;
    	case FDFIF:
      		key = IF_K;
      		break;
		case FDFTargetFrame:
	  		key = Target_K;
	  		inDoc = true;
	  		break;
		case FDFEncoding:
	  		key = Encoding_K;
	  		inDoc = true;
	  		break;
		case FDFJavaScript:
	  		key = JavaScript_K;
	  		inDoc = true;
	  		break;
		case FDFAppendSaves:
	  		key = Differences_K;
	  		inDoc = true;
	  		break;
		case FDFStatus:
	  		inDoc = true;
	  		key = Status_K;
	  		break;
		case FDFFile:
	  		inDoc = true;
	  		key = F_K;
	  		break;
		case FDFID:
	  		inDoc = true;
	  		key = ID_K;
	  		break;
		default:
	  		throw new FDFBadParameterException("illegal item identifier"); //$NON-NLS-1$
    	}
    	// The item type is validated first, so an illegal identifier is reported even for template
    	// documents.
    	ThrowIfTemplatesOrEmbeddedFDFs();
		// F is the key for both FDFFlags and FDFFile; inDoc decides whether it is removed from the
		// field or the FDF dictionary. Document items ignore fieldName, so it may be null for
		// them.
		if (inDoc)
	  		dict = store.getFdfDict();
		else
	  		dict = getFieldDict(fieldName, false);
    	dict.removeKey(key);
  	}

	/**
	 * Used to set references to pages in an existing or
	 * new outgoing template FDF document.
	 *
	 *
	 * @param fieldName fully qualified name of the field.
	 * @param whichAP if set to DW_FDFAPNormal (0), indicates that SetAPRef
	 *                applies to the N appearance; if DW_FDFAPDown (2), indicates that SetAPRef
	 *                applies to D; if DW_FDFAPRollover (1), indicates that SetAPRef applies to
	 *                R.
	 * @param pFileSpec the file specification for the page. You can set this
	 *     field to null to indicate that the appearance is associated with the template
	 *                 that has just been introduced most recently.
	 * @param tRefName the Name attribute to apply to the template.
	 * @exception FDFBadParameterException is thrown if a null object is specified
	 *  or you pass an illegal value for the field.
	 * @exception FDFEmbeddedFDFsException is thrown if the target object already contains
	 *         embedded FDFs.
	 * @exception FDFCantInsertFieldException is thrown if:
	 * <ul>
	 * <li>The field name specifies an existing but
	 *     non-field dictionary.
	 * <li>The field name specifies a T attribute that is not the
	 *         last component of the name.
	 * <li>The field does not exist and insertion of a nonterminal
	 *         field is attempted.
	 * <li>An existing node in the fully-qualified field name is not a
	 *     nonterminal field.
	 * <li>The new field has no terminal component.
	 * </ul>
	 */
  	public void SetAPRef(String fieldName, short whichAP, FDFFileSpec pFileSpec, String tRefName) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    	FDFDict fieldDict, template;
    	FDFObj APRef;
    	String key;

    	if (tRefName == null)
      		throw new FDFBadParameterException("templateName is null"); //$NON-NLS-1$
    	switch (whichAP) {
    	case FDFNormalAP:
      		key = N_K;
      		break;
    	case FDFRolloverAP:
      		key = R_K;
      		break;
    	case FDFDownAP:
      		key = D_K;
      		break;
    	default:
      		throw new FDFBadParameterException("illegal appearance identifier"); //$NON-NLS-1$
    	}
    	ThrowIfEmbeddedFDFs();
    	fieldDict = getOrInsertFieldDict(fieldName);
    	template = new FDFDict(pFileSpec == null ? 1 : 2);
    	APRef = fieldDict.get(APRef_K);

    	if (pFileSpec != null) {
      		FDFObj fileSpecObj = pFileSpec.getFileSpecObj();

      		// A file spec whose object is null leaves F out, so the reference names only the
      		// template.
      		if (!fileSpecObj.isNull())
        		template.put(F_K, fileSpecObj);
    	}
    	template.put(Name_K, new FDFString(tRefName));

    	// Other faces already in APRef are kept; only the chosen face is replaced.
    	if (APRef.type() != FDFObjStore.Dict) {
      		APRef = new FDFDict(1);
      		fieldDict.put(APRef_K, APRef);
    	}
    	((FDFDict) APRef.objValue()).put(key, template);
  	}

  	/**
  	* Retrieves the appearance associated with a field and
  	* stores it in a PDF file.
  	 *
  	 *
  	 * @param fieldName fully qualified name of the field.
  	 * @param index appearance to retrieve. Use one of the following message IDs:
  	 * <ul>
  	 * <li>DW_FDFAPNormal (no rollover for field, N appearance)
  	 * <li>DW_FDFAPRollover (rollover appearance, versus normal, R appearance)
  	 * <li>DW_FDFAPDown (down state, D appearance)
  	 * </ul>
  	 * @param fileName name of the PDF file to create.
  	 * @exception FDFBadParameterException is thrown if a null object is specified
  	 *  or you pass an illegal value for the field.
  	 * @exception FDFIncompatibleFDFException is thrown if the target FDFDoc
  	 *         object is a template.
  	 * @exception FDFEmbeddedFDFsException if the target object contains embedded
  	 *         FDFs.
  	 * @exception FDFFieldNotFoundException if the target field could not be found
  	 *         in the FDFDoc object.
  	 * @exception FDFFileSysErrException if there was a problem writing the
  	 *         file.
  	 * @exception FDFBadFDFException is thrown if the FDF is damaged.
  	 * @exception FDFNoAPException if the target field has no associated appearance.
  	 */
  	public void GetAP(String fieldName, short index, String fileName) throws FDFBadParameterException, FDFIncompatibleFDFException, FDFEmbeddedFDFsException, FDFFieldNotFoundException, FDFFileSysErrException, FDFBadFDFException, FDFNoAPException {
    	String faceKey;
    	FDFDict fieldDict;
    	PDFDoc appearanceDoc;
    	FDFObj APState, AP;

    	appearanceDoc = null;
    	switch (index) {
    	case FDFNormalAP:
      		faceKey = N_K;
      		break;
    	case FDFRolloverAP:
      		faceKey = R_K;
      		break;
    	case FDFDownAP:
      		faceKey = D_K;
      		break;
    	default:
      		throw new FDFBadParameterException("illegal appearance identifier"); //$NON-NLS-1$
    	}
    	ThrowIfTemplatesOrEmbeddedFDFs();
    	fieldDict = getFieldDict(fieldName, false);
    	APState = fieldDict.get(AP_K);
    	// Only a face that is a stream is accepted. An AP face holding a dictionary of states is
    	// reported as FDFNoAPException.
    	if (APState.type() != FDFObjStore.Dict || !((AP = ((FDFDict) APState.objValue()).get(faceKey)).isStream()))
      		throw new FDFNoAPException();
    	appearanceDoc = CosStreamToDoc((FDFDict) AP.objValue(), new FixedRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));
    	if (appearanceDoc == null)
      		throw new FDFBadFDFException();
    	try {
      		appearanceDoc.Save(fileName);
    	} catch (IOException e) {
      		throw new FDFFileSysErrException(e.getMessage());
    	}
  	}

  	// //////////////////////////////////////////////////////////////////////////////
  	// methods used by GetAP
  	// //////////////////////////////////////////////////////////////////////////////
  	private PDFDoc CosStreamToDoc(FDFDict streamObj, FixedRect pageSizeRect) {
    	// Builds a one-page PDF whose page content is the appearance stream, or its MK/I stream
    	// when that exists. Returns null when the appearance is not a stream. The page size is the
    	// appearance's BBox when that has exactly four entries, else pageSizeRect.
    	PDFDoc docObj = null;
    	FDFDict basicAppearanceStream, pageObj, contentsObj;
    	FDFDict pagesObj;
    	FDFObj resources;

    	basicAppearanceStream = FindBasicAppearance(streamObj);
    	if (basicAppearanceStream.isStream()) {
      		FixedRect bbox;
      		FDFObj bboxArray, matrixArray;
      		int rotation;

      		bboxArray = basicAppearanceStream.get(BBox_K);
      		if (bboxArray.type() == FDFObjStore.Array && ((FDFArray) bboxArray.objValue()).size() == 4)
        		bbox = new FixedRect(bboxArray);
      		else
        		bbox = pageSizeRect;

      		docObj = new PDFDoc();
      		pageObj =  new FDFDict(2);
      		pageObj.makeIndirect(docObj.store);
      		pagesObj = new FDFDict(3);
      		pagesObj.makeIndirect(docObj.store);
      		pagesObj.put(Type_K, new FDFName(Pages_K));
      		{
        		FDFArray kidsArray;

        		kidsArray = new FDFArray(1);
        		kidsArray.put(pageObj);
        		pagesObj.put(Kids_K, kidsArray);
      		}
      		pagesObj.put(Count_K, new FDFInteger(1));
      		docObj.store.getRootDict().put(Pages_K, pagesObj);
      		docObj.store.getRootDict().put(Type_K, new FDFName(Catalog_K));
      		pageObj.put(Type_K, new FDFName(Page_K));

      		pageObj.put(MediaBox_K, bbox.toFDFArray());
      		pageObj.put(Parent_K, pagesObj);

      		// Everything below edits this copy in the new PDF's store, so the FDF's own appearance
      		// stream keeps its keys.
      		contentsObj = (FDFDict) basicAppearanceStream.copyObjTreeToDoc(store, docObj.store);

                                 // move the resources dictionary out of the
                                 // contents stream into the page dictionary
      		resources = contentsObj.get(Resources_K);
      		if (resources.type() == FDFObjStore.Dict) {
        		contentsObj.removeKey(Resources_K);
        		pageObj.put(Resources_K, resources);
      		}

                                 // turn a rotated form matrix into a page
                                 // rotation
      		matrixArray = contentsObj.get(Matrix_K);
      		if (matrixArray.type() == FDFObjStore.Array) {
        		FDFArray matrixArr;

        		matrixArr = (FDFArray) matrixArray.objValue();
        		rotation = 0;
        		contentsObj.removeKey(Matrix_K);

        		/* Determine the angle */

        		try  {
          			// Examples: a matrix starting [0 1 -1 0] gives 270, [0 -1 1 0] gives 90, and
          			// [-1 0 0 -1] gives 180. A matrix with a positive first entry gives no
          			// rotation, whatever its scale.
          			if (matrixArr.get(0).floatValue() == 0) {

            			// If matrix[0] is zero, then matrix[1] is either 1 or
            			// -1. Not both.

            			if (matrixArr.get(1).floatValue() > 0) {
              				rotation = 270;
            			} else {
              				rotation = 90;
            			}
          			} else {

            			// If matrix[0] is nonzero, then matrix[1] should be zero
            			// and matrix[0] is either 1 or -1; only -1 needs a
            			// rotation.
            			if (matrixArr.get(0).floatValue() < 0)
              				rotation = 180;
          			}
        		} catch (UnexpectedTypeException e) {
        		}
        		if (rotation != 0)
          			pageObj.put(Rotate_K, new FDFInteger(rotation));
      		}

      		// These form keys have no meaning on a page content stream and are dropped from the
      		// copy.
      		contentsObj.removeKey(Type_K);
      		contentsObj.removeKey(Subtype_K);
      		contentsObj.removeKey(BBox_K);
      		contentsObj.removeKey(FormType_K);
      		contentsObj.removeKey(Name_K);

      		pageObj.put(Contents_K, contentsObj);

    	}
    	return docObj;
  	}

  	/**
  	 * Prefers the stream at MK/I of an appearance stream and otherwise returns the stream itself.
  	 * A non-stream input is returned unchanged.
  	 */
  	private static FDFDict FindBasicAppearance(FDFDict streamObj) {
    	FDFDict outObj;
    	FDFObj MKDict;

    	outObj = streamObj;
    	if (outObj.isStream()) {
      		MKDict = outObj.get(MK_K);
      		if (MKDict.type() == FDFObjStore.Dict) {
        		FDFObj basicAppearance;

        		basicAppearance = ((FDFDict) MKDict.objValue()).get(I_K);
        		if (basicAppearance.isStream())
          			outObj = (FDFDict) basicAppearance.objValue();
      		}
    	}

    	return outObj;
  	}

  	/**
  	 *Assigns an appearance to a field.
  	 *
  	 *
  	 * @param fieldName the fully qualified name of the field
  	 * @param index the appearance to set (0 is N, the default; 1 is R, rollover;
  	 *              2 is D, down state).
  	 * @param Mask not yet defined; set to null
  	 * @param fileName path name of the PDF file that conveys the appearance
  	 * @param pageNum the page in the PDF that conveys the appearance; the
  	 *                first is one.
  	 * @exception FDFBadParameterException is thrown if a null object is specified
  	 *  or you pass an illegal value for the field.
  	 * @exception FDFEmbeddedFDFsException if the target object contains embedded
  	 * FDFs.
  	 * @exception FDFFileSysErrException if there was a problem reading the PDF file
  	 *
  	 * @exception FDFBadPDFException if there was a problem obtaining the appearance
  	 *         from the PDF file.
  	 * @exception FDFCantInsertFieldException is thrown if:
  	 * <ul>
  	 * <li>The field name specifies an existing but
  	 *     non-field dictionary.
  	 * <li>The field name specifies a T attribute that is not the
  	 *         last component of the name.
  	 * <li>The field does not exist and insertion of a nonterminal
  	 *         field is attempted.
  	 * <li>An existing node in the fully-qualified field name is not a
  	 *     nonterminal field.
  	 * <li>The new field has no terminal component.
  	 * </ul>
  	 */
  	public void SetAP(String fieldName, short index, String Mask, String fileName, int pageNum) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFBadPDFException, FDFCantInsertFieldException, FDFFileSysErrException {
    	String faceKey;
    	FDFDict fieldDict;
    	PDFDoc pdfDoc;
    	FDFObj pagesObj, pageObject, formObj, APState;
    	boolean formFound = false;

    	formObj = null;
        pageObject  = null;

    	if (fileName == null)
    		throw new FDFBadParameterException("fileName is null"); //$NON-NLS-1$
    	if (pageNum < 1)
    		throw new FDFBadParameterException("pageNum is less than 1"); //$NON-NLS-1$

    	switch (index) {
    	case FDFNormalAP:
    		faceKey = N_K;
    		break;
    	case FDFRolloverAP:
    		faceKey = R_K;
    		break;
    	case FDFDownAP:
    		faceKey = D_K;
    		break;
    	default:
    		throw new FDFBadParameterException("illegal appearance identifier"); //$NON-NLS-1$
    	}
    	ThrowIfEmbeddedFDFs();
        pdfDoc = new PDFDoc(fileName);

    	pagesObj = pdfDoc.getRootDict().get(Pages_K);
    	if (pagesObj.type() == FDFObjStore.Dict) {
    		try {
        		// Callers count pages from 1; NFindPageObj takes a 0-based index.
        		pageObject = NFindPageObj(pagesObj.dictValue(), pageNum - 1);
        		if ((pageObject != null) && !pageObject.isNull()) {
        			formObj = FormXObjectFromPage(pdfDoc.getStore(), pageObject.dictValue());
            	}
        	} catch (UnexpectedTypeException e) {
        	}
      		formFound = (pageObject != null) && (!pageObject.isNull()) && (formObj != null) && (!formObj.isNull());
    	}
    	pdfDoc.close(); // the page is copied into this document by now

    	// The field is created only after the page was found, so a bad PDF or page number leaves
    	// the field tree unchanged.
    	if (!formFound) {
      		throw new FDFBadPDFException("unable to process requested page of PDF document"); //$NON-NLS-1$
        }
    	fieldDict = getOrInsertFieldDict(fieldName);
    	APState = fieldDict.get(AP_K);
    	// Other faces already in AP are kept; only the chosen face is replaced.
    	if (APState.type() != FDFObjStore.Dict) {
        	APState = new FDFDict(1);
        	fieldDict.put(AP_K, APState);
    	}
    	((FDFDict)(APState.objValue())).put(faceKey, formObj);
	}
	  
  	/**
  	 * Walks the page tree and returns the page object for the given page
  	 * index (0 is the first page in the doc), or the null object if it
  	 * cannot be found.
  	 */
  	private FDFObj NFindPageObj(FDFObj pNode, int page) throws UnexpectedTypeException {
    	int count, pgIter, currChildCount, kidsArrayLength;
    	FDFArray kidsArray;
    	FDFObj pKid, pCurrNode;
    	boolean found;

    	pgIter = count = 0;
    	pCurrNode = pNode;
    	// Descends from the root by Count, skipping kids while the pages they hold stay below the
    	// wanted index. Example: kids with Count 3 and 2 and page 4 skip the first kid (count
    	// becomes 3) and descend into the second, since 3 + 2 > 4. A kid without Count counts as
    	// one page.
    	while (!isLeaf(pCurrNode)) {
      		pKid = pCurrNode.dictValue().get(Kids_K);

      		kidsArray = null;
      		kidsArrayLength = 0;
      		if (pKid.type() == FDFObjStore.Array) {
        		kidsArray = pKid.arrayValue();
        		kidsArrayLength = kidsArray.size();
      		}
      		pgIter = 0;
      		found = false;

      		while (pgIter < kidsArrayLength) {
        		pKid = kidsArray.get(pgIter);
        		currChildCount = NodeCount(pKid);
        		if (count + currChildCount > page) {
          			pCurrNode = pKid;
          			found = true;
          			break;
        		}
        		count += currChildCount;
        		pgIter++;
      		}
      		// No kid covers the index, for instance when it is beyond the total page count.
      		if (!found)
        		return FDFNull.getFDFNull();
    	}
    	// The leaf found is checked by recomputing its index from the Parent chain. A Count that
    	// disagrees with the actual tree yields the null object instead of a wrong page.
    	if (pageTreeGetPageObjNum(pCurrNode) != page) {
      		pCurrNode = FDFNull.getFDFNull();
    	}

    	return pCurrNode;
  	}

  	/**
  	 * Computes a page's 0-based index by climbing Parent links and adding the pages of every kid
  	 * that precedes the current node in its parent's Kids. Example: the second kid of a Pages node
  	 * gets 1. If that Pages node itself follows a node with Count 3 in its parent, the page gets 1
  	 * + 3 = 4. Returns -1 for the null object or a dictionary without Parent.
  	 */
  	private int pageTreeGetPageObjNum(FDFObj pPageObj) throws UnexpectedTypeException {
    	FDFObj pObj, pNodeParentKids, pLastNode, pCurrNode;
    	int nodeNum, currNodeIter, parentKidsLength;
    	FDFArray parentKidsArray;

    	if (pPageObj.isNull() || !cosDictKnown(pPageObj, Parent_K))
      		return -1;

    	pCurrNode = pPageObj;
    	nodeNum = 0;
    	for (;;) {
      		pObj = pCurrNode.dictValue().get(Parent_K);
      		pLastNode = pCurrNode;
      		if (pObj.isNull()) {
        		return nodeNum;
      		}
      		pCurrNode = pObj;

      		pNodeParentKids = pCurrNode.dictValue().get(Kids_K);
      		currNodeIter = 0;

      		parentKidsArray = pNodeParentKids.arrayValue();
      		parentKidsLength = parentKidsArray.size();
      		while (currNodeIter < parentKidsLength) {
        		pNodeParentKids = parentKidsArray.get(currNodeIter);
        		// Stops at the node the climb came from; only the siblings before it are counted.
        		if (pLastNode.equals(pNodeParentKids))
          			break;
        		// A null kid counts as one page, as in NodeCount.
        		if (pNodeParentKids.isNull())
          			nodeNum += 1;
        		else
          			nodeNum += NodeCount(pNodeParentKids);
        currNodeIter++;
    	}
      }
  	}

  	/**
  	 * True only for a dictionary whose key maps to something other than the null object. A
  	 * non-dictionary is treated as lacking every key.
  	 */
  	private boolean cosDictKnown(FDFObj dict, String pDictKey) throws UnexpectedTypeException {
    	if (dict.type() != FDFObjStore.Dict)
      		return false;

    	if (dict.dictValue().get(pDictKey).type() == FDFObjStore.Null)
      		return false;

    	return true;
  	}

  	/**
  	 * A node without Kids is a page; a node with a Kids entry is descended into.
  	 */
  	private boolean isLeaf(FDFObj pNode) throws UnexpectedTypeException {
    	return !cosDictKnown(pNode, Kids_K);
  	}

  	/**
  	 * Number of pages under a node: its Count when present and an integer, otherwise 1. Leaf pages
  	 * and malformed nodes each count as one.
  	 */
  	private int NodeCount(FDFObj pNode) {
    	if (pNode.isNull())
      		return 1;
    	try {
      		if (cosDictKnown(pNode, Count_K))
        		return pNode.dictValue().get(Count_K).integerValue();
    	} catch (UnexpectedTypeException e) {
    	}
    	return 1;
  	}

  	/**
  	 * Turns a PDF page into a Form XObject held in this document's store. A Contents array is
  	 * decoded, concatenated in order and recompressed into one new stream; a single content stream
  	 * is copied over with the objects it references. BBox is the CropBox clipped to the MediaBox
  	 * when a CropBox exists, else the MediaBox; both may be inherited from ancestors. Returns the
  	 * null object when the page has no usable contents. Throws UnexpectedTypeException when the
  	 * inherited Resources is not a dictionary; SetAP then reports FDFBadPDFException.
  	 */
  	private FDFObj FormXObjectFromPage(FDFObjStore store, FDFDict page) throws UnexpectedTypeException, FDFBadPDFException {
    	FDFDict formXObject;
    	FixedRect bbox, rawMediaBox, mediaBox, cropBox;
    	FixedMatrix mat;
    	FDFObj contents;
    	byte[] compressedbuf;

    	rawMediaBox = null;
    	mediaBox = null;
    	cropBox = null;

    	contents = page.dictValue().get(Contents_K);

    	if (contents.type() == FDFObjStore.Array) {
      		compressedbuf = stitchedStream(contents.arrayValue());
      		compressedbuf = flateEncode(compressedbuf);
      		formXObject = new FDFDict();
      		// The stitched stream is created directly in this store, so nothing in it refers back
      		// to the source PDF.
      		formXObject.makeIndirect(this.store);
      		formXObject.attachStream(compressedbuf);
      		formXObject.put(Length_K, new FDFInteger(compressedbuf.length));
      		formXObject.put(Filter_K, new FDFName(FlateDecode_K));
    	} else if (contents.isStream()) {
      		// The copy moves the stream and everything it references from the PDF's store into
      		// this one, which is what lets SetAP close the PDF afterwards.
      		formXObject = (FDFDict) (contents.dictValue().copyObjTreeToDoc(store, this.store));
    	} else
      		return FDFNull.getFDFNull();

    	formXObject.put(Type_K, new FDFName(XObject_K));
    	formXObject.put(Subtype_K, new FDFName(Form_K));

    	if (pageKeyKnown(page, MediaBox_K)) {
      		rawMediaBox = pageGetRect(page, MediaBox_K, rawMediaBox);
      		mediaBox = rawMediaBox.toRect16();
    	} else
      		mediaBox = new FixedRect();

    	if (pageKeyKnown(page, CropBox_K)) {
      		cropBox = pageGetRect(page, CropBox_K, rawMediaBox).toRect16();
      		cropBox.intersect(mediaBox);
      		bbox = cropBox;
    	} else
      		bbox = mediaBox;

    	formXObject.put(BBox_K, bbox.toFDFArray());

    	formXObject.put(FormType_K, new FDFInteger(1));

    	mat = FixedMatrix.getIdentity();

    	// The matrix first moves the box centre to the origin and then applies the page rotation.
    	// For a BBox of 0 0 612 792, this translates by (-306, -396).
    	mat.translate(-(bbox.left() + bbox.width() / 2.0f), -(bbox.bottom() + bbox.height() / 2.0f));

    	if (pageKeyKnown(page, Rotate_K)) {
      		int rotate;

      		rotate = pageGetValue(page, Rotate_K).integerValue();
      		// Rotate is brought into 0..359: -90 becomes 270, 450 becomes 90, and 360 becomes 0,
      		// so no rotation is applied.
      		rotate = rotate % 360;
      		if (rotate < 0)
        		rotate += 360;
      		if (rotate > 0)
        		mat.rotate(rotate);
    	}

    	formXObject.put(Matrix_K, mat.toFDFArray());

    	formXObject.put(Name_K, new FDFName(FRM_K));

    	// Resources comes from this page or the nearest ancestor that has it. dictValue throws
    	// when that value is not a dictionary or none exists.
    	formXObject.put(Resources_K, pageGetValue(page, Resources_K).dictValue().copyObjTreeToDoc(store, this.store));

    	return formXObject;
  	}

  	/**
  	 * True when the key is set on the page or on any ancestor.
  	 */
  	private static boolean pageKeyKnown(FDFDict pageObj, String key) throws UnexpectedTypeException {
    	return 	!pageGetValue(pageObj, key).isNull();
  	}

  	/**
  	 * Reads an inheritable page attribute: the page's own value, else that of the nearest ancestor
  	 * along Parent. Returns the null object when no node up to the root has it.
  	 */
  	private static FDFObj pageGetValue(FDFObj pPageObj, String key) throws UnexpectedTypeException {
    	FDFObj pCurr, pValue, pParent;

    	pCurr = pPageObj;
    	pValue = pCurr.dictValue().get(key);

    	while (pValue.isNull()) {

      		pParent = pCurr.dictValue().get(Parent_K);
      		if (pParent.isNull()) {
        		break;
      		}
      		pCurr = pParent;
      		pValue = pCurr.dictValue().get(key);
    	}
    	return pValue;

  	}

  	private static FixedRect pageGetRect(FDFObj page, String key, FixedRect defaultVal) throws UnexpectedTypeException {
    	FDFObj pEntry;
    	FDFObj pParent;

    	pEntry = page.dictValue().get(key);

    	while (pEntry.isNull()) {
      		pParent = page.dictValue().get(Parent_K);
      		page = pParent;
      		pEntry = page.dictValue().get(key);
    	}

    	if (!pEntry.isNull()) {
      		return new FixedRect(page.dictValue(), key);
    	}

    	return defaultVal;

  	}

  	/**
  	 * Concatenates the decoded data of every content stream in array order, with nothing inserted
  	 * between them. Any failure, including an element that is not a stream dictionary, becomes
  	 * FDFBadPDFException.
  	 */
  	private static byte[] stitchedStream(FDFArray contentsArray) throws UnexpectedTypeException, FDFBadPDFException {
    	ByteArrayOutputStream decompressedContents;
    	int index, size;

    	decompressedContents = new ByteArrayOutputStream();
    	index = 0;
    	size = contentsArray.size();
    	try {
      		while (index < size) {
        		decompressedContents.write(contentsArray.get(index).dictValue().getFilteredStream());
        		index = index + 1;
      		}
    	} catch (Exception e) {
      		throw new FDFBadPDFException(e.getMessage());
    	}
    	return decompressedContents.toByteArray();
  	}

  	FDFObjStore getStore() {
    	return store;
  	}

  	/**
  	 * Writes the header, the binary comment line, each indirect object as "id 0 obj ... endobj" in
  	 * the store's sorted order, and then the trailer. Generation numbers are always 0, and the
  	 * trailer holds only Root.
  	 */
  	private void appendToByteArray(FDFByteArrayOutputStream appendTo) throws IOException {
    	FDFObj[] objects;
    	int pos;
    	FDFObj currObj;
    	final String CRString = Util.CRString();

    	objects = store.getSortedIndirectObjects();
    	pos = 0;
    	// The header version is fixed at 1.2; the document's own version lives in Root/Version.
    	appendTo.write(cFDF_defaultHDR).write(CRString);
    	// binary marker comment line
    	appendTo.write(new byte[] {37, -43, -41, -39, -49});
    	appendTo.write(Util.EOLString());
    	while (pos++ < objects.length) {
      		currObj = objects[pos - 1];
      		appendTo.write(new Integer(currObj.getID()).toString());
      		appendTo.write(" 0 " + obj_K).write(CRString); //$NON-NLS-1$
      		appendTo.write(currObj);
      		appendTo.write(CRString).write(endobj_K).write(CRString);
    	}
    	appendTo.write(trailerString());
  	}

  	/**
  	 * Serializes without prepareDocForSave; EncryptAndEmbedFDF uses this for the embedded copy.
  	 * Returns null on an IOException.
  	 */
  	byte[] toByteArray() {
    	FDFByteArrayOutputStream appendTo;

    	try {
      		appendTo = new FDFByteArrayOutputStream(approxSize);
      		appendToByteArray(appendTo);
    	} catch (IOException e) {
      		return null;
    	}
    	return appendTo.toByteArray();
  	}

  	/**
  	 * The whole document is built in memory first and then copied out, so nothing reaches appendTo
  	 * if serialization fails.
  	 */
  	private void writeToOutputStream(OutputStream appendTo) throws IOException {
    	FDFByteArrayOutputStream fdfByteArrayStream;

    	fdfByteArrayStream = new FDFByteArrayOutputStream(approxSize);
    	appendToByteArray(fdfByteArrayStream);
    	fdfByteArrayStream.writeTo(appendTo);
    	fdfByteArrayStream.close();
  	}

  	/**
  	 * Root is referenced by object number with generation 0, matching the objects written by
  	 * appendToByteArray.
  	 */
  	private String trailerString() {
    	StringBuffer returnBuf;
    	final String CRString = Util.CRString();

    	returnBuf = new StringBuffer();
    	returnBuf.append(trailer_K + CRString);
    	returnBuf.append("<<" + CRString); //$NON-NLS-1$
    	returnBuf.append("/" + Root_K + " " + store.getRootDict().getID() + " 0 R "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	returnBuf.append(CRString + CRString + ">>" + CRString); //$NON-NLS-1$
    	returnBuf.append("%%EOF" + CRString); //$NON-NLS-1$
    	return returnBuf.toString();
  	}

  	/**
  	 * For a template document (one with a Pages array in the FDF dictionary), fields live in the
  	 * last template of the last page, where AddTemplate put the newest template. Otherwise they
  	 * live in the FDF dictionary. Returns null when that last page or template is not a
  	 * dictionary.
  	 */
  	private FDFDict getFieldsContainerDict() {
    	FDFDict outDict, docDict;
    	FDFObj pagesTmp;

    	docDict = store.getFdfDict();
    	outDict = null;
    	pagesTmp = docDict.get(Pages_K);
    	try {
      		if (pagesTmp.type() == FDFObjStore.Array) {
        		FDFArray pagesArray;
        		FDFObj lastPageTmp, templatesTemp;
        		FDFArray templatesArray;
        		FDFObj lastTemplateTemp;

        		pagesArray = pagesTmp.arrayValue();
        		lastPageTmp = pagesArray.get(pagesArray.size() - 1);

        		if (lastPageTmp.type() != FDFObjStore.Dict)
          			throw new UnexpectedTypeException();

        		templatesTemp = lastPageTmp.dictValue().get(Templates_K);

        		if (templatesTemp.type() == FDFObjStore.Array) {
          			templatesArray = templatesTemp.arrayValue();
          			lastTemplateTemp = templatesArray.get(templatesArray.size() - 1);

          			if (lastTemplateTemp.type() != FDFObjStore.Dict)
            			throw new UnexpectedTypeException();

          			outDict = lastTemplateTemp.dictValue();
        		} else
          			throw new UnexpectedTypeException();

      		} else
        		outDict = docDict;
    	} catch (UnexpectedTypeException e) {
    	}
    	return outDict;

  	}

  	/**
  	 * Returns the Fields array of the current container. When none exists, a new empty array is
  	 * returned. It is attached to the document as an indirect object only when doInsert is true,
  	 * so lookups never add a Fields entry.
  	 */
  	private FDFArray getFieldsArray(boolean doInsert) {
    	FDFDict tmpDict;
    	FDFArray outArray;
    	tmpDict = getFieldsContainerDict();

    	outArray = null;
    	try {
      		outArray = tmpDict.get(Fields_K).arrayValue();
    	} catch (UnexpectedTypeException e) {
      		outArray = new FDFArray();
      		if (doInsert) {
        		outArray.makeIndirect(store);
        		tmpDict.put(Fields_K, outArray);
      		}
    	}
    	return outArray;
  	}

  	/**
  	 * Both maps are cleared together because ensureFieldMap rebuilds when either is null. Call
  	 * this after any change that moves or replaces the Fields array.
  	 */
  	private void invalidateFieldMap() {
    	fieldsToDictsMap = null;
    	parentsToKidArraysMap = null;
  	}

  	/**
  	 * Builds the two name maps once and reuses them until invalidateFieldMap clears them. doInsert
  	 * only matters on a rebuild, where it decides whether a missing Fields array is created. If
  	 * the tree is malformed, the field map is reset to empty while the parent map keeps what was
  	 * read before the failure.
  	 */
  	private void ensureFieldMap(boolean doInsert) {
    	FDFArray fieldsArray;

    	if (fieldsToDictsMap != null && parentsToKidArraysMap != null)
      		return;
    	fieldsToDictsMap = new HashMap();
    	parentsToKidArraysMap = new HashMap();
    	fieldsArray = null;
    	try {
      		fieldsArray = getFieldsArray(doInsert);
      		processFieldsArray(fieldsArray, fieldsToDictsMap, parentsToKidArraysMap, ""); //$NON-NLS-1$
    	} catch (UnexpectedTypeException e) {
      		fieldsToDictsMap = new HashMap();
    	}
  	}

  	/**
  	 * Every element of the array must be a dictionary; any other element throws
  	 * UnexpectedTypeException and ends the build.
  	 */
  	private void processFieldsArray(FDFArray fieldsArray, HashMap fieldsToDictsMap, HashMap parentsToArrays, String prefix) throws UnexpectedTypeException {
    	int index;

    	index = 0;
    	while (index < fieldsArray.size()) {
      		FDFDict fieldDict;

      		fieldDict = fieldsArray.get(index).dictValue();
      		extractFieldNamesFromDict(fieldDict, fieldsToDictsMap, parentsToArrays, prefix);
      		index++;
    	}
  	}

  	/**
  	 * A dictionary with a Kids entry is a parent only and never appears in the field map, even if
  	 * it also has a value. A dictionary without Kids is a terminal field. Qualified names join T
  	 * values with dots: T "a" with a kid whose T is "b" gives "a.b". A T that is not a string
  	 * throws and aborts the whole map build.
  	 */
  	private void extractFieldNamesFromDict(FDFDict fieldDict, HashMap fieldsToDictsMap, HashMap parentsToKidArraysMap, String prefix) throws UnexpectedTypeException {
    	FDFArray kidsArray;
    	String fieldName;

    	fieldName = fieldDict.get(T_K).stringValue();
    	if (!fieldDict.hasKey(Kids_K))
      		fieldsToDictsMap.put(prefix + fieldName, fieldDict);
    	else {
      		kidsArray = fieldDict.get(Kids_K).arrayValue();
      		parentsToKidArraysMap.put(prefix + fieldName, kidsArray);
      		processFieldsArray(kidsArray, fieldsToDictsMap, parentsToKidArraysMap, prefix + fieldName + "."); //$NON-NLS-1$
    	}
  	}

  	/**
  	 * Looks up terminal fields only. A parent name, such as "a" when only "a.b" has a value, is
  	 * reported as not found.
  	 */
  	private FDFDict getFieldDict(String fieldName, boolean doInsert) throws FDFBadParameterException, FDFFieldNotFoundException {
    	if (fieldName == null)
      		throw new FDFBadParameterException("fieldName is null"); //$NON-NLS-1$

    	ensureFieldMap(doInsert);
    	if (!fieldsToDictsMap.containsKey(fieldName))
      		throw new FDFFieldNotFoundException("field " + fieldName + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
    	return (FDFDict) fieldsToDictsMap.get(fieldName);
  	}

  	/**
  	 * An existing terminal field is reused; otherwise insertField creates it. The lookup runs
  	 * first so that the maps exist before insertField reads them.
  	 */
  	private FDFDict getOrInsertFieldDict(String fieldName) throws FDFCantInsertFieldException, FDFBadParameterException {
    	try {
      		return getFieldDict(fieldName, false);
    	} catch (FDFFieldNotFoundException e) {
      		return insertField(fieldName);
    	}
  	}

  	/**
  	 * Creates the field dictionary for a dotted name below the deepest leading part that already
  	 * exists as a parent, building intermediate parents as needed. Example: for "a.b.c", where "a"
  	 * is a parent and "a.b" is unknown, the new nodes go into a's Kids array. "b" gets its own
  	 * Kids, and "c" is the terminal returned. Fails when a leading part is already a terminal
  	 * field, or when the whole name names an existing parent. The field maps must already be
  	 * built; the getFieldDict call in getOrInsertFieldDict does that first.
  	 */
  	private FDFDict insertField(String fieldName) throws FDFCantInsertFieldException, FDFBadParameterException {
    	String StartField;
    	StringTokenizer tokenList;
    	String currField;
    	FDFArray grandParent;
    	boolean isLastName, alreadyExistsAsParent, alreadyExistsAsField;

    	if (fieldName == null)
      		throw new FDFBadParameterException("fieldName is null"); //$NON-NLS-1$
    	StartField = null; // last partial name that exists as a parent (or null)
    	// StringTokenizer skips empty tokens, so leading, trailing or doubled dots produce no
    	// empty names here.
    	tokenList = new StringTokenizer(fieldName, ".");
    	currField = ""; //$NON-NLS-1$
    	while (tokenList.hasMoreTokens()) {
      		grandParent = null;
      		currField = currField + tokenList.nextToken();
      		alreadyExistsAsParent = parentsToKidArraysMap.containsKey(currField);
      		alreadyExistsAsField = fieldsToDictsMap.containsKey(currField);
      		isLastName = !tokenList.hasMoreTokens();

      		// A partial name that is neither a parent nor a field is where the new branch starts.
      		// Everything from here to the end of the name is created by unrollFieldName.
      		if (!alreadyExistsAsParent) {
        		if (alreadyExistsAsField) // if the element picked up in the
                                    // tokenizer is a
                                    // completely-defined field
          			throw new FDFCantInsertFieldException("unable to insert field " + fieldName); //$NON-NLS-1$
        		else { // if the field is non-existent and all the previous
                		// partial names exist as parents then we want to do the
                		// work and get out of here.
          			if (StartField != null)
            			grandParent = (FDFArray) parentsToKidArraysMap.get(StartField);
          			else
            			grandParent = getFieldsArray(true);
          			int indexOfDot;
          			int startOfName;

          			// The split point comes from currField. It lines up with fieldName when no
          			// empty tokens were skipped. For "a.b.c" with "a" existing, currField is "a.b"
          			// and the last dot is at 1. The name therefore splits into "a." and "b.c".
          			indexOfDot = currField.lastIndexOf('.');
          			startOfName = indexOfDot == -1 ? 0 : indexOfDot + 1;

          			return unrollFieldName(fieldName.substring(0, startOfName), fieldName.substring(startOfName), grandParent);
        		}
      		} else if (isLastName) { // if a partial name that would otherwise be
                            // inserted ends up naming an existing parent field
                            // set error condition
        		throw new FDFCantInsertFieldException("unable to insert field " + fieldName); //$NON-NLS-1$
      		} else { // all other cases say skip this item
        		// An existing parent that is not the last part becomes the attach point, and the
        		// walk goes on to the next part.
        		StartField = currField;
        		currField = currField + ".";
        	}
    	}

    	// Reached only when the name yields no tokens, such as "" or "..."; every other path
    	// returns or throws inside the loop.
    	throw new FDFCantInsertFieldException("unable to insert field " + fieldName); //$NON-NLS-1$
  	}

  	/**
  	 * Appends one dictionary per remaining dotted part, each nested under the previous one's new
  	 * indirect Kids array. Every new parent and the final terminal are recorded in the field maps,
  	 * so the maps stay in step with the tree without a rebuild. existingNamePart must be empty or
  	 * end with ".", because names are built by plain concatenation. Example: ("a.", "b.c", kids of
  	 * a) adds "a.b" to the parent map and "a.b.c" to the field map.
  	 */
  	private FDFDict unrollFieldName(String existingNamePart, String extendedNamePart, FDFArray grandParent) {
    	FDFDict returnDict;
    	FDFArray currParent;
    	String currParentName;
    	StringTokenizer tokenList;
    	String currToken;

    	returnDict = null;
    	currParent = grandParent;
    	currParentName = existingNamePart;
    	tokenList = new StringTokenizer(extendedNamePart, ".");
    	currToken = ""; //$NON-NLS-1$

    	while (tokenList.hasMoreTokens()) {
      		FDFDict currDict;

      		currToken = tokenList.nextToken();
      		currDict = new FDFDict();
      		currDict.put(T_K, new FDFString(currToken));
      		currParent.put(currDict);
      		if (tokenList.hasMoreTokens()) {

                                 // if we constructed an array for kids, we can
                                 // keep going
        		currParent = new FDFArray(1);
        		currParent.makeIndirect(store);
        		currDict.put(Kids_K, currParent);
        		parentsToKidArraysMap.put(currParentName + currToken, currParent);
        		currParentName = currParentName + currToken + ".";
      		} else {
        		currParentName = currParentName + currToken;
      		}
      		returnDict = currDict;
    	}

    	// Only the last node is a terminal field; the intermediates are recorded solely as
    	// parents.
    	fieldsToDictsMap.put(currParentName, returnDict);
    	return returnDict;
  	}

  	/**
  	 * A Pages array, which AddTemplate creates, marks the document as a template.
  	 */
  	void ThrowIfTemplates() throws FDFIncompatibleFDFException {
    	if (store.getFdfDict().get(Pages_K).type() == FDFObjStore.Array)
      		throw new FDFIncompatibleFDFException();
  	}

  	/**
  	 * Any EmbeddedFDFs array, even an empty one, blocks field operations; EncryptAndEmbedFDF
  	 * creates it.
  	 */
  	void ThrowIfEmbeddedFDFs() throws FDFEmbeddedFDFsException {
    	if (store.getFdfDict().get(EmbeddedFDFs_K).type() == FDFObjStore.Array)
      		throw new FDFEmbeddedFDFsException();
  	}

  	void ThrowIfTemplatesOrEmbeddedFDFs() throws FDFIncompatibleFDFException, FDFEmbeddedFDFsException {
    	ThrowIfTemplates();
    	ThrowIfEmbeddedFDFs();
  	}

  	// returns the new action dictionary so the caller can add its entries
  	private FDFDict SetAction(String fieldName, int trigger, String actionType) throws FDFBadParameterException, FDFEmbeddedFDFsException, FDFCantInsertFieldException {
    	String eventString;
    	FDFDict field;
    	FDFDict dict, actionDict;

    	eventString = ""; //$NON-NLS-1$
    	switch (trigger) {
    	case FDFEnter:
      		eventString = MouseEnter_K;
      		break;
    	case FDFExit:
      		eventString = MouseExit_K;
      		break;
    	case FDFDown:
      		eventString = MouseDown_K;
      		break;
    	// eventString stays empty for FDFUp because that trigger's action goes in the A entry,
    	// which needs no event key.
    	case FDFUp:
      		break;
    	case FDFOnFocus:
      		eventString = Focus_K;
      		break;
    	case FDFOnBlur:
      		eventString = Blur_K;
      		break;
    	case FDFFormat:
      		eventString = Format_K;
      		break;
    	case FDFValidate:
      		eventString = Validate_K;
      		break;
    	case FDFKeystroke:
      		eventString = Keystroke_K;
      		break;
    	case FDFCalculate:
      		eventString = Calculate_K;
      		break;
    	default:
      		throw new FDFBadParameterException("illegal action trigger specified"); //$NON-NLS-1$
    	}
    	// The trigger is validated before the document is checked or the field created, so a bad
    	// trigger changes nothing.
    	ThrowIfEmbeddedFDFs();
    	field = getOrInsertFieldDict(fieldName);

    	// A fresh action dictionary replaces any earlier action for the same trigger. Callers add
    	// their entries to the returned dictionary.
    	dict = new FDFDict();
    	dict.put(S_K, new FDFName(actionType));

    	if (trigger == FDFUp) // this trigger's action goes in the A entry
      		field.put(A_K, dict);
    	else {
      		// An AA entry that is not a dictionary is replaced, and its content is lost.
      		if (field.get(AA_K).type() != FDFObjStore.Dict)
        		field.put(AA_K, new FDFDict());
      		actionDict = (FDFDict) field.get(AA_K).objValue();
      		actionDict.put(eventString, dict);
    	}

    	return dict;
  	}
                                 // guts used by SubmitForm and ResetForm
  	private void SubmitAndResetCommon(FDFDict submitResetDict, int flags, String [] namedFields) throws FDFBadParameterException {
    	int elementNum, fieldsElementSize;
    	FDFArray fieldsArray;

    	// Flags of 0 and a null or empty namedFields both leave their entries out. Fields is
    	// attached only after every name is checked, so a null element throws before any Fields
    	// entry exists.
    	elementNum = ((namedFields == null) ? 0 : namedFields.length);
    	if (flags != 0) {
      		submitResetDict.put(Flags_K, new FDFInteger(flags));
    	}

    	if (elementNum != 0) {
      		fieldsArray = new FDFArray(elementNum);
      		fieldsElementSize = 0;
      		while (fieldsElementSize < elementNum) {
        		String pszStr;
        		pszStr = namedFields[fieldsElementSize];
        		if (pszStr == null) {
                    throw new FDFBadParameterException("element " + fieldsElementSize + " of fields array is null"); //$NON-NLS-1$ //$NON-NLS-2$
        		}
        		fieldsArray.put(new FDFString(pszStr));
        		fieldsElementSize++;
      		}
      		submitResetDict.put(Fields_K, fieldsArray);
    	}

  	}

  	/**
  	 * An IOException is ignored, and whatever bytes were produced up to that point are returned.
  	 */
  	private static byte[] flateEncode(byte[] rawBuf) {
    	ByteArrayOutputStream byteArrayStream;
    	FlateOutputStream stream;

    	byteArrayStream = new ByteArrayOutputStream();
    	try {
      		stream = new FlateOutputStream(byteArrayStream);
      		stream.write(rawBuf);
      		stream.close();
    	} catch (IOException e) {
    	}
    	return byteArrayStream.toByteArray();
  	}

  	/**
  	 * Maps the FDF dictionary's Encoding name to a code page. Only Shift-JIS, GBK, BigFive and UHC
  	 * select other pages. Templates, embedded FDFs, no entry, a non-name value or an unknown name
  	 * all give PDFDocEncoding.
  	 */
  	private int getEncoding() {
    	FDFDict fdf;
    	String encoding = null;
    	try {
      		ThrowIfTemplatesOrEmbeddedFDFs();
      		fdf = store.getFdfDict();
      		if (fdf.hasKey(Encoding_K)) {
        		FDFObj encOb = fdf.get(Encoding_K);
        		if (encOb.type() == FDFObjStore.Name)
          			encoding = encOb.nameValue();
      		}
    	} catch (Exception e) {
      		encoding = null;
    	}
    	if (encoding == null)
      		return FDFString.CP_PDFDOCENCODING;
    	else if (encoding.equals("Shift-JIS")) //$NON-NLS-1$
      		return FDFString.CP_JAPANESE;
    	else if (encoding.equals("GBK")) //$NON-NLS-1$
      		return FDFString.CP_SIMPLIFIED_CHINESE;
    	else if (encoding.equals("BigFive")) //$NON-NLS-1$
      		return FDFString.CP_TRADITIONAL_CHINESE;
    	else if (encoding.equals("UHC")) //$NON-NLS-1$
      		return FDFString.CP_KOREAN;

    	return FDFString.CP_PDFDOCENCODING;
  	}

	/**
	 * Convenience method to insure that the ID record is hex encoded
	 */
  	private void prepareDocForSave(){
    	FDFDict fdfDict; 

		// ensure the first two items of the ID array are hex strings
		fdfDict = store.getFdfDict();
		// Only the first two ID entries are converted, and only when they are strings.
		if(fdfDict.hasKey(ID_K)) {
			try {
				FDFObj IArray = fdfDict.get(ID_K);
				if(IArray.type()==FDFObjStore.Array) {
					FDFObj id0 = IArray.arrayValue().get(0);
					FDFObj id1 = IArray.arrayValue().get(1);
					if(id0.type()==FDFObjStore.String)
						((FDFString)id0.objValue()).makeHex();
					if(id1.type()==FDFObjStore.String)
						((FDFString)id1.objValue()).makeHex();
				}
			}
			catch (UnexpectedTypeException e) {
				;
			}

		}
  	}

}
