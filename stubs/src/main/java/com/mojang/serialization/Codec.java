// Stand-in for DataFixerUpper's Codec: a named marker for a value type; only the two codecs the mod names.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public String toString() {
            return "Codec[String]";
        }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public String toString() {
            return "Codec[Integer]";
        }
    };
}
