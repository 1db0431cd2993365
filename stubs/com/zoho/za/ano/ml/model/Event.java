// Stand-in for the ML engine's event type: one event as field name -> value, all text.
package com.zoho.za.ano.ml.model;

import java.util.HashMap;

public class Event extends HashMap<String, String> {
}
