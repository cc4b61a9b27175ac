package plc;

import com.prinofen.util.control.Control;
import com.prinofen.util.control.IControlPublisher;

import standin.PlcStandIn;

/** Binds a control on %MW100 to the PLC stand-in and prints what it publishes. */
public class ControlExample {

    public static void main(String[] args) {
        IControlPublisher printer = control ->
            System.out.println("published " + control.getName() + " = " + control.getStringValue());
        Control speed = new Control("speed", "%MW100");
        speed.init(new PlcStandIn(), printer);
        speed.addListener(printer);
        speed.setStringValue("10");
        speed.setStringValue("20");
        speed.setStringValue("20");     // the same value again: not published
    }
}
