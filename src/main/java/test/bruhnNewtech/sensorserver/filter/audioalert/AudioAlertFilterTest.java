/*
 * Drives AudioAlertFilter through scripted alarm sequences. Each test reads the Config node of
 * config.xml, configures a fresh filter and checks that testStatus("filer") lists the four
 * configured sound files. It then pushes XML events into fromPrevious, with sleeps between them.
 * As the assertions show, a _new file adds its sensor id to testStatus("alarms"), and a _mack or
 * _aack file removes it. That list keeps arrival order with a trailing comma, and is empty when no
 * alarm is active.
 */
package test.bruhnNewtech.sensorserver.filter.audioalert;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.sensorserver.filter.audioalert.AudioAlertFilter;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.io.File;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AudioAlertFilterTest {
	public static final String AUDIO_ALERT_FILTER_ID="Audio Alert Filter";
	private static final String AUDIOALERFTFILTERCONFIG="config.xml";
	private static final String PACKAGE_DIRECTORY_NAME = "./source/test/bruhnNewtech/sensorserver/filter/audioalert/";
	private AudioAlertFilter auFilter;
	private XPath xPath = null;
	
	 /**
	  * Built on first use and reused for every lookup made by this test instance.
	  */
	 private XPath getXPath()
	  {
	    if(null == this.xPath)
	    {
	      this.xPath = XPathFactory.newInstance().newXPath();
	    }
	    return this.xPath;
	  }
	
    /**
     * Parse and XPath failures are caught and ignored. A failed XPath lookup leaves the node null,
     * and that null is returned and handed to configure as is.
     */
    private Node getConfigNode(String fileName)
    {
      Document configDoc = null;
      Node analyzerConfigNode = null;
      try
      {
        configDoc = XMLUtil.parseDocument(new File(fileName));
      }
      catch (XMLParseException e)
      {
      }
      try
      {
        analyzerConfigNode = (Node)getXPath().evaluate("Config",configDoc,XPathConstants.NODE);
      }
      catch (XPathException e)
      {
      }
      return analyzerConfigNode;
    }
	

	
	/**
	 * Event files are read from the inp subfolder of the package directory, so
	 * buildFilterEvent("MET1_new.xml") loads inp/MET1_new.xml.
	 */
	private FilterEvent buildFilterEvent(String filename)
	  {
		FilterEvent filterEvent = new FilterEvent(DocumentTestUtil.asDocument(PACKAGE_DIRECTORY_NAME+"/inp/"+filename));
	    return filterEvent;
	  }
	
	/**
	 * Calls fromPrevious directly, so the filter sees the event as coming from the previous
	 * filter; auFilter must already be configured.
	 */
	private void sendToPipe(String basename){
		FilterEvent filterEvent = buildFilterEvent(basename+".xml");
		auFilter.fromPrevious(filterEvent);
	}
@Test
public void test1() {
	try {
		Node configNode = getConfigNode(PACKAGE_DIRECTORY_NAME+AUDIOALERFTFILTERCONFIG);
		auFilter = new AudioAlertFilter();
		auFilter.configure(AUDIO_ALERT_FILTER_ID, configNode);
		Assert.assertEquals(auFilter.testStatus("filer"),"alarm1.wav,alarm2.wav,alarm3.wav,alarm4.wav,");
		// NUC1_new is sent twice in a row before any acknowledgement.
		sendToPipe("NUC1_new");
		sendToPipe("NUC1_new");
		Thread.sleep(2000);
		sendToPipe("NUC1_mack");
		Thread.sleep(2000);
		sendToPipe("MET1_new");
		Thread.sleep(200);
		sendToPipe("MET1_mack");
		Thread.sleep(2000);
		sendToPipe("CHEM1_new");
		Thread.sleep(200);
		sendToPipe("CHEM1_aack");
		Thread.sleep(2000);
		sendToPipe("GPS1_new");
		Thread.sleep(200);
		sendToPipe("GPS1_mack");
		Thread.sleep(2000);
		// Three alarms raised back to back must be listed in arrival order: MET1, GPS1, CHEM1.
		sendToPipe("MET1_new");
		sendToPipe("GPS1_new");
		sendToPipe("CHEM1_new");
		Assert.assertEquals(auFilter.testStatus("alarms"),"MET1,GPS1,CHEM1,");
		// Acknowledging the middle entry removes only that id and keeps the others in order.
		sendToPipe("GPS1_mack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"MET1,CHEM1,");
		sendToPipe("MET1_mack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"CHEM1,");
		Thread.sleep(2000);
		sendToPipe("CHEM1_aack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"");
		Thread.sleep(2000);
		// Second round: four alarms are raised, then acknowledged one by one from the front, and
		// the list loses one id after each ack.
		sendToPipe("NUC1_new");
		sendToPipe("CHEM1_new");
		sendToPipe("GPS1_new");
		sendToPipe("MET1_new");
		Assert.assertEquals(auFilter.testStatus("alarms"),"NUC1,CHEM1,GPS1,MET1,");
		Thread.sleep(2000);
		sendToPipe("NUC1_mack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"CHEM1,GPS1,MET1,");
		Thread.sleep(2000);
		sendToPipe("CHEM1_aack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"GPS1,MET1,");
		Thread.sleep(2000);
		sendToPipe("GPS1_mack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"MET1,");
		Thread.sleep(2000);
		sendToPipe("MET1_mack");
		Assert.assertEquals(auFilter.testStatus("alarms"),"");
		Thread.sleep(2000);
		
	} catch (InterruptedException e) {
	
	}
}

/**
 * Raises two CHEM alarms and acknowledges each; beyond the sound list nothing is asserted, so the
 * test passes unless the sequence throws.
 */
@Test public void test2(){
	try {
		Node configNode = getConfigNode(PACKAGE_DIRECTORY_NAME+AUDIOALERFTFILTERCONFIG);
		auFilter = new AudioAlertFilter();
		auFilter.configure(AUDIO_ALERT_FILTER_ID, configNode);
		Assert.assertEquals(auFilter.testStatus("filer"),"alarm1.wav,alarm2.wav,alarm3.wav,alarm4.wav,");
		sendToPipe("CHEM1_new");
		sendToPipe("CHEM2_new");
		Thread.sleep(2000);
		sendToPipe("CHEM1_aack");
		Thread.sleep(2000);
		sendToPipe("CHEM2_aack");
		
	} catch (InterruptedException e) {
	
	}
}
/**
 * Raises CHEM1, then sends a CHEM1_active event; only the sound list is asserted.
 */
@Test public void soundClearedWithActive(){
	try {
		Node configNode = getConfigNode(PACKAGE_DIRECTORY_NAME+AUDIOALERFTFILTERCONFIG);
		auFilter = new AudioAlertFilter();
		auFilter.configure(AUDIO_ALERT_FILTER_ID, configNode);
		Assert.assertEquals(auFilter.testStatus("filer"),"alarm1.wav,alarm2.wav,alarm3.wav,alarm4.wav,");
		sendToPipe("CHEM1_new");
		Thread.sleep(1000);
		sendToPipe("CHEM1_active");
		Thread.sleep(1000);
		
	} catch (InterruptedException e) {
	
	}
}
}
