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

/**
 * Tests the named file connection.
 * 
 */
public class NamedFileConnectionFilterTest extends BasicTestFilter {

	/**
	 * The filter picks up files named in this setup; the input files are copied into DEST_FOLDER
	 * under DEST_FILENAME.
	 */
	private static final String NAMEDFILEFILTERSETUP_FILE = "namedfilesetup.xml"; //$NON-NLS-1$
	private final static String ASCII_1_TEST = "ascii_1_test"; //$NON-NLS-1$
	private final static String ASCII_2_TEST = "ascii_2_test"; //$NON-NLS-1$
	private static final String DEST_FOLDER = "./generated/data"; //$NON-NLS-1$
	private static final String DEST_FILENAME = "status.txt"; //$NON-NLS-1$
	private static final String DEST_TEMP_FILENAME = "status.tmp"; //$NON-NLS-1$
	private static XPath xPath = null;
	private static ArrayList<String> ignoreList = null;
	private Filter fileConnectionFilter = null;

	/**
	 * The test class is initialized. This is called once when the test class is
	 * created.
	 * 
	 * @throws Exception
	 */
	@BeforeClass
	public final static void initTestClass() throws Exception {

		xPath = XPathFactory.newInstance().newXPath();
		ignoreList = new ArrayList<String>();
		// Attributes matching these patterns are skipped when comparing with the stored reference,
		// because time and message id change on every run.
		ignoreList.add(".*/@time"); //$NON-NLS-1$
		ignoreList.add(".*/@messageId"); //$NON-NLS-1$
	}

	/**
	 * This is called before each test.
	 * 
	 * @throws Exception
	 */
	@Before
	public final void initTest() throws Exception {

		Document configDoc = XMLUtil.parseDocument(new File(
				getInputDirectory(), getConfigFileName()));

		// The path is relative to the document node, so the root element must be named Config;
		// otherwise evaluate returns null.
		Node parserConfigNode = (Node) xPath.evaluate("Config", configDoc, //$NON-NLS-1$
				XPathConstants.NODE);

		fileConnectionFilter = getParser();
		// The filter's simple class name is used as its id.
		fileConnectionFilter.configure(fileConnectionFilter.getClass()
				.getSimpleName(), parserConfigNode);
		setFilterToBeTested(fileConnectionFilter);
	}

	/**
	 * @return the configuration xml file name
	 */
	public String getConfigFileName() {
		// Subclasses can override this and getParser to run the same tests with another setup file
		// or filter.
		return NAMEDFILEFILTERSETUP_FILE;
	}

	/**
	 * @return the parser to be tested.
	 */
	public Filter getParser() {
		return new FileConnectionFilter();
	}

	/**
	 * Sends the data to be tested. The input file is copied to a temporary file in the
	 * destination folder and then renamed to the destination file name.
	 * 
	 * @param testStr the name of the file
	 * @return true if send is OK
	 */
	private boolean sendData(final String testStr) {

		boolean sendOk = true;
		File dataFile = getInputFile(testStr, 0);
		File destinationDir = new File(DEST_FOLDER);
		File destinationFile = new File(destinationDir,DEST_FILENAME);
		File tmpDestinationFile = new File(destinationDir,DEST_TEMP_FILENAME);
	
		try {
			// If the copy fails, the stack trace is printed and false is returned.
			FileUtil.copyFile(dataFile, tmpDestinationFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// After the copy, the result is that of the rename.
		sendOk = tmpDestinationFile.renameTo(destinationFile);

		
		return sendOk;
	}

	/**
	 * Clear all documents from whom ever sent them.
	 */
	private void clearDocuments() {

		clearDocumentsFromNext();
		clearDocumentsFromPrevious();
	}

	/**
	 * Sends two test files in sequence and checks that one message is received for each.
	 * Time and message id are ignored when comparing with a predefined saved result.
	 */
	@Test
	public void xmlTest() {

		Assert.assertTrue("Send failed", sendData(ASCII_1_TEST));

		// Waits up to 3000 for one event travelling towards previous.
		waitForEvents(Direction.PREVIOUS, 1, 3000);
		
		Assert.assertTrue(haveDocumentsFromPreviousBeenReceived(1));

		// Compare the results against a stored data set
		try {
			compareResultWithRef(ASCII_1_TEST, 0,
					Direction.PREVIOUS, ignoreList, false, false);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
		// Documents are cleared in both directions so the check after the second send counts only
		// documents from the second file.
		clearDocuments();
		Assert.assertTrue("Send failed", sendData(ASCII_2_TEST));
		waitForEvents(Direction.PREVIOUS, 1, 3000);
		Assert.assertTrue(haveDocumentsFromPreviousBeenReceived(1));
		try {
			compareResultWithRef(ASCII_2_TEST, 0, Direction.PREVIOUS, ignoreList, true, false);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}


}
