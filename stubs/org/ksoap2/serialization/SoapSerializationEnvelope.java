// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes the output SoapObject
// as the Body, its parameters as child elements (in the method's namespace when dotNet is set, as .NET wants).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public Object bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        String childNamespace = dotNet ? request.namespace : "";
        writer.setPrefix(dotNet ? "" : "n0", request.namespace);
        writer.startTag(request.namespace, request.name);
        writer.attribute(null, "id", "o0");
        writer.attribute(ENC, "root", "1");
        for (PropertyInfo property : request.properties) {
            writer.startTag(childNamespace, property.name);
            if (property.value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                // Only String values get an xsi:type; ksoap2 also types ints, longs and booleans
                // and serializes nested SoapObjects, which here become plain toString() text.
                if (property.value instanceof String) {
                    writer.attribute(XSI, "type", "d:string");
                }
                writer.text(property.value.toString());
            }
            writer.endTag(childNamespace, property.name);
        }
        writer.endTag(request.namespace, request.name);
    }
}
