/*
 * Answers test requests in a filter chain. fromNext reads the request action, and for Respond OK
 * or Respond ERROR it builds a response with status OK or ERROR and passes it on with
 * dispatchNext. Other or missing actions, and every event given to fromPrevious, are ignored;
 * build or dispatch failures are only printed.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class TestFilter extends Filter
{
   private static final String RESPOND_OK_ACTION = "Respond OK";
   private static final String RESPOND_ERROR_ACTION = "Respond ERROR";

   public TestFilter()
   {
      super();
   }

   @Override
   public void fromNext(FilterEvent event)
   {
      String action = null;
      String status = "";
      Document responseDoc = null;
      boolean respond = false;

      // A null action means the request names none, and nothing is sent.
      action = RequestResponseUtility.getRequestAction(event.getEventData());
      if (null != action)
      {
         if (RESPOND_OK_ACTION.equals(action))
         {
            status = "OK";
            respond = true;
         }
         else if (RESPOND_ERROR_ACTION.equals(action))
         {
            status = "ERROR";
            respond = true;
         }
         if (respond)
         {
            try
            {
               // The response is built from the incoming event data plus the status; if building
               // fails, responseDoc stays null and the dispatch below is skipped.
               responseDoc = RequestResponseUtility.createResponse(event.getEventData(), status);
            }
            catch (ParserConfigurationException e)
            {
               e.printStackTrace();
            }

            if (null != responseDoc)
            {
               FilterEvent responseEvent = new FilterEvent(responseDoc);
               try
               {
                  dispatchNext(responseEvent);
               }
               catch (PipeException e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   public void fromPrevious(FilterEvent event)
   {
      return;
   }
}
