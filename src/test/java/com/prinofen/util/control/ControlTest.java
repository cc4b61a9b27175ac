package com.prinofen.util.control;

import static org.junit.jupiter.api.Assertions.*;

import com.prinofen.util.control.umas.AddressUmas;
import com.transparentfactory.data.Data;
import com.transparentfactory.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.MapMultiData;
import standin.PlcStandIn;

class ControlTest {

    final PlcStandIn plc = new PlcStandIn();
    final List<String> published = new ArrayList<>();
    final IControlPublisher publisher = control -> published.add(control.getStringValue());

    Control bound(INetworkEntity device) {
        // The third argument is the rate id, which the serialization test expects back as 5.
        Control control = new Control("speed", "%MW100", 5);
        control.init(device, publisher);
        control.addListener(this);
        return control;
    }

    @Test
    void initParsesTheAddressThroughTheDevicesProtocol() {
        // %MW100 yields offset 100, the same result UmasAnalyserTest checks, so init parsed the
        // notation into a UMAS address.
        assertEquals(100, ((AddressUmas)bound(plc).getParsedAddress()).offset);

        MapMultiData conf = new MapMultiData();
        conf.put("Symbol", "level");
        conf.put("VARIABLE", "%MW10");
        conf.put("TYPE", "STRING");
        conf.put("LENGTH", "10");
        Control configured = new Control(conf);
        configured.init(plc, publisher);
        // With configured parameters, the STRING type's LENGTH of 10 becomes the parsed address's
        // length.
        assertEquals(10, ((AddressUmas)configured.getParsedAddress()).length);
    }

    @Test
    void initRefusesAMissingDeviceOrPublisherAndABadAddress() {
        assertThrows(ControlException.class, () -> new Control("a", "%MW1").init(null, publisher));
        assertThrows(ControlException.class, () -> new Control("a", "%MW1").init(plc, null));
        // The parser refuses %QW1, and the ProtocolException from parsing reaches the caller of
        // init.
        assertThrows(ProtocolException.class, () -> new Control("a", "%QW1").init(plc, publisher));
    }

    @Test
    void writesThroughTheDeviceAndPublishesEachChangeOnce() {
        Control control = bound(plc);
        control.setStringValue("10");
        // The repeated 10 is not published, while a Data holding 20 counts as a change, giving
        // exactly two publications.
        control.setStringValue("10");
        Data twenty = new Data();
        twenty.setString("20");
        control.setDataValue(twenty);
        assertEquals(List.of("10", "20"), published);
        assertEquals("20", plc.written.get(control.getParsedAddress()).getString());
    }

    @Test
    void aBadSignatureStoresWithoutPublishingAndOtherFailuresKeepTheOldValue() {
        // A one-element array lets the anonymous device read a status that the test changes
        // between writes.
        int[] status = {ProtocolException.BAD_SIGNATURE};
        Control control = bound(new PlcStandIn() {
            public void write(IData aData, Address aAddress) {
                throw new ProtocolException("refused", status[0]);
            }
        });
        control.setStringValue("10");
        assertEquals("10", control.getStringValue());
        assertTrue(published.isEmpty());
        // With status 0 the refusal is not a bad signature, so the exception propagates and the
        // stored value stays 10.
        status[0] = 0;
        assertThrows(ProtocolException.class, () -> control.setStringValue("20"));
        assertEquals("10", control.getStringValue());
    }

    @Test
    void serializesValueVariableNameAndRate() throws Exception {
        Control control = bound(plc);
        control.setStringValue("42");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(control);
        }
        Control back = (Control)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("42", back.getStringValue());
        assertEquals("%MW100", back.getAddress());
        assertEquals("speed", back.getName());
        assertEquals(5, back.getRateId());
    }
}
