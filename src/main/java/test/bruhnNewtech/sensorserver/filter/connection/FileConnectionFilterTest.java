/*
 * Checks that FileConnectionFilter turns a data file dropped into ./generated/data into an event.
 * Before each test a filter is configured from the Config element of filesetup.xml in the input
 * directory and registered with BasicTestFilter. xmlTest then places the xml_test input there,
 * waits for one event in the PREVIOUS direction and compares it with the stored reference.
 * getConfigFileName and getParser are the hooks that pick the setup file and the filter class.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.FileConnectionFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FileConnectionFilterTest extends BasicTestFilter {

  private final static String FILEFILTERSETUP_FILE = "filesetup.xml";
  private final static String XML_TEST = "xml_test";
  private final static String DEST_FOLDER = "./generated/data";
  private final static String DEST_EXTENSION = ".dat";
  private final static String TEMP_EXTENSION = ".tmp";
  private static XPath xPath = null;
  private Filter fileConnectionFilter = null;

  @BeforeClass
  public static final void initTestClass() throws Exception {
    xPath = XPathFactory.newInstance().newXPath();
    // Attributes matched by these patterns are left out of the reference comparison in xmlTest.
    ignoreList = new ArrayList<String>();
    ignoreList.add(".*/@time");
    ignoreList.add(".*/@messageId");
  }

  private static ArrayList<String> ignoreList = null;

  @Before
  public final void initTest() throws Exception {
    Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), getConfigFileName()));
    Node parserConfigNode = (Node)xPath.evaluate("Config", configDoc, XPathConstants.NODE);
    fileConnectionFilter = this.getParser();
    // The filter id is the class's simple name, here FileConnectionFilter.
    fileConnectionFilter.configure(fileConnectionFilter.getClass().getSimpleName(), parserConfigNode);
    setFilterToBeTested(fileConnectionFilter);
  }

  public String getConfigFileName() {
    return FILEFILTERSETUP_FILE;
  }

  public Filter getParser() {
    return new FileConnectionFilter();
  }

  /**
   * The file is copied under a .tmp name and then renamed, so the .dat name appears only after the
   * copy has finished. Returns the rename result; a failed copy is printed and returns false.
   */
  private boolean sendData(String testStr) {

    boolean sendOk = true;
    // get input data
    File dataFile = getInputFile(testStr, 0);
    // create destinationFile
    File destinationDir = new File(DEST_FOLDER);
    // For xml_test this yields ./generated/data/xml_test.dat, with xml_test.tmp beside it as the
    // intermediate copy.
    File destinationFile = new File(destinationDir, testStr + DEST_EXTENSION);
    File tmpDestinationFile = new File(destinationDir, testStr + TEMP_EXTENSION);
    // copy file
    try {
      FileUtil.copyFile(dataFile, tmpDestinationFile);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // rename it to destinationfile
    sendOk = tmpDestinationFile.renameTo(destinationFile);
    return sendOk;
  }

  @Test
  public void xmlTest() {
    // sendData returns false on a failed copy or rename, and that fails the test here.
    Assert.assertTrue("Send failed", sendData(XML_TEST));
    // Waits at most 3000 ms for one event; the next assertion fails if none arrived.
    waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, 3000L);
    Assert.assertTrue(haveDocumentsFromPreviousBeenReceived(1));
    try {
      // An exception from the comparison fails the test.
      compareResultWithRef(XML_TEST, 0, BasicTestFilter.Direction.PREVIOUS, ignoreList, false, false);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }
  }
}
