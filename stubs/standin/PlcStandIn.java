// Stand-in for a PLC and its UMAS driver: no device is reached. Its protocol parses addresses
// with the project's UmasAnalyser and hands out a new Data for each; write keeps the last value
// written to each address.
package standin;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.INetworkEntity;
import com.prinofen.util.control.IParser;
import com.prinofen.util.control.IProtocol;
import com.prinofen.util.control.umas.UmasAnalyser;
import com.transparentfactory.data.Data;
import com.transparentfactory.data.IData;

import java.util.HashMap;
import java.util.Map;

public class PlcStandIn implements INetworkEntity, IProtocol {

    public final Map<Address, IData> written = new HashMap<>();
    private final UmasAnalyser parser = new UmasAnalyser();

    public IProtocol getProtocol() {
        return this;
    }

    public String getDriverName() {
        return "PLC stand-in";
    }

    public String getAddress() {
        return "localhost";
    }

    public void write(IData aData, Address aAddress) {
        written.put(aAddress, aData);
    }

    public IParser getParser() {
        return parser;
    }

    public IData getIData(Address aAddress) {
        return new Data();
    }
}
