/*
 * Reads the counts from a ping summary line by splitting it on commas and matching each piece by
 * its phrase. For example, 4 packets transmitted, 3 received, +1 errors, 25% packet loss gives
 * sent 4, received 3, errors 1 and loss 25, so getNoLoss is false. A piece that fails to parse
 * stores 0, and a count whose phrase never appears stays null, as does noLoss.
 */
package com.ixnolor.pingtrace;

class PingSummary {
    private Integer packetsSent;
    private Integer packetsReceived;
    private Integer errors;
    private Integer packetLoss;
    private String output;
    private Boolean noLoss;

    PingSummary(String output) {
        this.output = output;
        String[] parts = output.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.contains("packets transmitted")) {
                try {
                    this.packetsSent = Integer.parseInt(part.split(" ")[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.packetsSent = 0;
                }
            } else if (part.contains("received")) {
                try {
                    this.packetsReceived = Integer.parseInt(part.split(" ")[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.packetsReceived = 0;
                }
            } else if (part.contains("errors")) {
                try {
                    this.errors = Integer.parseInt(part.split(" ")[0].replace("+", ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.errors = 0;
                }
            } else if (part.contains("packet loss")) {
                try {
                    // A fractional loss such as 0.5% fails to parse, giving 0 with noLoss false.
                    this.packetLoss = Integer.parseInt(part.split("%")[0]);
                    noLoss = this.packetLoss == 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.packetLoss = 0;
                    noLoss = false;
                }
            }
        }
    }

    Boolean getNoLoss() {
        return noLoss;
    }
}
