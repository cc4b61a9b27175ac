package com.prinofen.util.control;

/** Publishes the changed value of a control to its listeners. */
public interface IControlPublisher {
    void publishValue(IControl aControl);
}
