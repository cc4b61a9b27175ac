/*
 * Tests the UMAS address parser in three cases: direct notations, notations it must refuse, and
 * addresses given through configured parameters. For each result it checks the block, offset,
 * length and data type.
 */
package com.prinofen.util.control.umas;

import static org.junit.jupiter.api.Assertions.*;

import com.prinofen.util.control.DT;
import com.prinofen.util.control.ProtocolException;

import org.junit.jupiter.api.Test;

import standin.MapMultiData;

class UmasAnalyserTest {

    final UmasAnalyser analyser = new UmasAnalyser();

    AddressUmas parse(String sNotation) {
        return (AddressUmas)analyser.parse(sNotation);
    }

    @Test
    void parsesNotations() {
        AddressUmas word = parse("%MW100");
        // The expected block depends on both the area letter and the size letter, as the
        // assertions below show case by case.
        assertEquals(3, word.block);
        assertEquals(100, word.offset);
        assertEquals(DT.INT, word.getDataType());
        assertEquals(4, parse("%MW100:4").length);
        // A bit address with no size letter is taken as size X, so its type is EBOOL.
        AddressUmas bit = parse("%M12");
        assertTrue(bit.fImpliedX);
        assertEquals(DT.EBOOL, bit.getDataType());
        assertEquals(12, bit.offset);
        assertEquals(38, parse("%MD10").block);
        assertEquals(40, parse("%MF4").block);
        assertEquals(1, parse("%SW5").block);
        assertEquals(4, parse("%KW2").block);
        assertEquals(6, parse("%IW1").block);
        assertEquals(5, parse("%I3").block);
    }

    @Test
    void refusesBadNotations() {
        // Each of these must be refused: no leading percent sign, area Q, size B, a bit suffix, an
        // index suffix, and offset 65536, one more than 16 bits hold.
        for (String bad : new String[] {"MW100", "%QW1", "%MB1", "%MW1.2", "%MW1[2]", "%MW65536"})
            assertThrows(ProtocolException.class, () -> analyser.parse(bad), bad);
    }

    @Test
    void parsesConfiguredParameters() {
        MapMultiData symbol = new MapMultiData();
        // The id's high 32 bits give block 5 and its low 32 bits give base offset 16 (hex 10);
        // OFFSET 2 is added to reach 18.
        symbol.put("SYMBOLE_ID", "0x0000000500000010");
        symbol.put("OFFSET", "2");
        symbol.put("TYPE", "DINT");
        AddressUmas located = (AddressUmas)analyser.parse("UNLOCATED", symbol);
        assertEquals(5, located.block);
        assertEquals(18, located.offset);
        assertEquals(DT.DINT, located.getDataType());
        // BOLSize follows the configured type: DINT is 4 bytes in the DT table.
        assertEquals(4, located.BOLSize);

        MapMultiData string = new MapMultiData();
        string.put("TYPE", "STRING");
        string.put("LENGTH", "10");
        AddressUmas text = (AddressUmas)analyser.parse("%MW100", string);
        assertEquals(3, text.block);
        assertEquals(100, text.offset);
        assertEquals(10, text.length);
        assertEquals(DT.STRING, text.getDataType());

        // UNLOCATED with no parameters has nothing to place it, so it must be refused.
        assertThrows(ProtocolException.class, () -> analyser.parse("UNLOCATED", new MapMultiData()));
    }
}
