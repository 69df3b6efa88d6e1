package com.qihoo.sdk.report.config;

/**
 * Which optional header fields may be reported: bit n of the mask enables field n.
 */
public class ReportConfig {
    private final long mask;

    public ReportConfig(long mask) {
        this.mask = mask;
    }

    public boolean isEnabled(int index) {
        // Mask 5 (binary 101) enables fields 0 and 2. Java uses only the low 6 bits of the shift,
        // so index 64 reads bit 0.
        return ((mask >> index) & 1L) == 1L;
    }
}
