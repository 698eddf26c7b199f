/*
 * Builds a KML document as text: an XmlSerializer writes into a StringWriter that the constructor
 * opens with the kml root, a Document element, a name and a description. Callers then add styles
 * and placemarks, call finish to close the elements, and read the text with getKml. Descriptions
 * bypass the serializer as raw CDATA written straight into the same buffer.
 */
package calrenix;

import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class KmlWriter {
    /**
     * Shared by the serializer and the direct CDATA writes, which flushing keeps in order.
     */
    private StringWriter buffer;
    private XmlSerializer serializer;

    public KmlWriter(String kmlName, String kmlDescription) {
        serializer = Xml.newSerializer();
        buffer = new StringWriter();
        // Setup errors are only printed, so the constructor never throws.
        try {
            serializer.setOutput(buffer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "kml");
            serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
            serializer.startTag(null, "Document");
            serializer.startTag(null, "name");
            serializer.text(kmlName);
            serializer.endTag(null, "name");
            serializer.startTag(null, "description");
            serializer.text(kmlDescription);
            serializer.endTag(null, "description");
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defines a Style that placemarks refer to as #id and whose icon is the image at href.
     */
    public final void writeIconStyle(String id, String href) throws IOException {
        serializer.startTag(null, "Style");
        serializer.attribute(null, "id", id);
        serializer.startTag(null, "IconStyle");
        serializer.startTag(null, "Icon");
        serializer.startTag(null, "href");
        serializer.text(href);
        serializer.endTag(null, "href");
        serializer.endTag(null, "Icon");
        serializer.endTag(null, "IconStyle");
        serializer.endTag(null, "Style");
    }

    public final void writeLinePlacemark(String name, String description, ArrayList[] locs) throws IOException {
        serializer.startTag(null, "Placemark");

        serializer.startTag(null, "name");
        serializer.text(name);
        serializer.endTag(null, "name");

        serializer.startTag(null, "description");
        // flush writes the pending start tag's closing bracket and any buffered output into
        // buffer, so the raw CDATA written next lands inside description. Example: a]]>b becomes
        // <![CDATA[a]]]]><![CDATA[>b]]>, and a null description is written as the text null.
        serializer.flush();
        // Split any CDATA terminator so the section stays well-formed.
        buffer.write("<![CDATA[" + String.valueOf(description).replace("]]>", "]]]]><![CDATA[>") + "]]>");
        serializer.endTag(null, "description");

        serializer.startTag(null, "styleUrl");
        // Resolves to the style that writeDefaultStyles defines.
        serializer.text("#yellowLineGreenPoly");
        serializer.endTag(null, "styleUrl");

        serializer.startTag(null, "MultiGeometry");
        // Each segment list becomes one LineString; an empty list still produces one with empty
        // coordinates.
        for (int i = 0; i < locs.length; i++) {
            String coords = "";
            serializer.startTag(null, "LineString");
            serializer.startTag(null, "extrude");
            serializer.text("1");
            serializer.endTag(null, "extrude");
            serializer.startTag(null, "tessellate");
            serializer.text("1");
            serializer.endTag(null, "tessellate");
            serializer.startTag(null, "altitudeMode");
            serializer.text("clampToGround");
            serializer.endTag(null, "altitudeMode");
            serializer.startTag(null, "coordinates");
            for (Object loc : locs[i]) {
                Location loc2 = (Location) loc;
                // Coordinates are lon,lat pairs separated by spaces, with a trailing space.
                // Example: points (10.5, 45.0) and (10.6, 45.1) give 10.5,45.0 10.6,45.1 followed
                // by a space.
                coords = (coords + "") + String.valueOf(loc2.getLongitude()) + "," +
                        String.valueOf(loc2.getLatitude()) + " ";
            }
            serializer.text(coords);
            serializer.endTag(null, "coordinates");
            serializer.endTag(null, "LineString");
        }
        serializer.endTag(null, "MultiGeometry");

        serializer.endTag(null, "Placemark");
    }

    public final void writeDefaultStyles() throws IOException {
        serializer.startTag(null, "Style");
        serializer.attribute(null, "id", "yellowLineGreenPoly");
        serializer.startTag(null, "LineStyle");
        serializer.startTag(null, "color");
        // KML colors are aabbggrr: 7f is about half opacity and 00ffff is yellow; the 00ff00 below
        // is green.
        serializer.text("7f00ffff");
        serializer.endTag(null, "color");
        serializer.startTag(null, "width");
        serializer.text(String.valueOf(4));
        serializer.endTag(null, "width");
        serializer.endTag(null, "LineStyle");
        serializer.startTag(null, "PolyStyle");
        serializer.startTag(null, "color");
        serializer.text("7f00ff00");
        serializer.endTag(null, "color");
        serializer.endTag(null, "PolyStyle");
        serializer.endTag(null, "Style");
    }

    public final void writePointPlacemark(String pointName, String pointDescription, double lon, double lat, String iconId) throws IOException {
        serializer.startTag(null, "Placemark");
        serializer.startTag(null, "name");
        serializer.text(pointName);
        serializer.endTag(null, "name");

        serializer.startTag(null, "description");
        serializer.flush();
        // Split any CDATA terminator so the section stays well-formed.
        buffer.write("<![CDATA[" + String.valueOf(pointDescription).replace("]]>", "]]]]><![CDATA[>") + "]]>");
        serializer.endTag(null, "description");

        serializer.startTag(null, "Point");
        serializer.startTag(null, "coordinates");
        // Longitude comes first, as KML requires, and no altitude is given. Example: lon 10.5 and
        // lat 45.0 give 10.5,45.0.
        serializer.text(String.valueOf(lon) + "," + String.valueOf(lat));
        serializer.endTag(null, "coordinates");
        serializer.endTag(null, "Point");

        serializer.startTag(null, "styleUrl");
        // iconId must not be null, or concat throws; the result points at a Style id, such as
        // #greenIcon from writeIconStyle.
        serializer.text("#".concat(iconId));
        serializer.endTag(null, "styleUrl");

        serializer.endTag(null, "Placemark");
    }

    /**
     * endDocument also flushes the serializer, so getKml returns the full text only after finish.
     */
    public final void finish() throws IOException {
        serializer.endTag(null, "Document");
        serializer.endTag(null, "kml");
        serializer.endDocument();
    }

    public final String getKml() {
        return buffer.toString();
    }
}
