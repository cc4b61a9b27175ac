package com.prinofen.util.control.umas;

/** Constants of UMAS addresses; the analyser needs none of its own yet. */
public interface AddressUmasConsts {
}
