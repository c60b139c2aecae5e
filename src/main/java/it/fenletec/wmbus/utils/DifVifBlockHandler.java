/*
 * Expands a compact application payload into a full one by looking up a stored layout and writing
 * DIF/VIF prefix bytes back in front of each data field. handleCompactFrame reads the first two
 * bytes of the payload as a big-endian 16-bit key and fetches the matching DifVifBlock array from
 * formatFrameDictionary. It then walks the payload from offset 4, emitting each block's prefix
 * bytes followed by that block's data bytes. A field's width comes from the block's len, or, when
 * len is 0, from a leading length byte in the payload itself. The dictionary is a static table
 * filled when the class is initialised and read on every call; a payload with an unknown key is
 * returned unchanged.
 */
package it.fenletec.wmbus.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members and keeps no per-call state, so formatFrameDictionary is the only
 * state shared between calls.
 */
public class DifVifBlockHandler {

    // Format frames keyed by their CRC. Each block gives the data length (0 = LVAR-prefixed)
    // and the DIF/VIF bytes that are inserted before the data when expanding a compact frame.
    public static Map<Short, DifVifBlock[]> formatFrameDictionary = new HashMap<Short, DifVifBlock[]>() {{
        // Three blocks with no prefix bytes: two fixed 4-byte fields, then one length-prefixed
        // field. A matching payload therefore needs at least 4 + 4 + 4 + 1 = 13 bytes, counting
        // the four leading bytes and a single length byte.
        put((short) 0x3327, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        // Sixteen blocks, three of them length-prefixed (len 0). Only the first and fifth blocks
        // carry prefix bytes, so the output is four bytes longer than the fields it copies. The
        // fixed-width fields add up to 32 bytes.
        put((short) 0xEC15, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });

        // Same sixteen-block layout as the entry above, with identical lengths and prefixes; the
        // entries at 0xFC30, 0x6A90 and 0xF3D3 repeat it as well, so these keys all expand the
        // same way.
        put((short) 0x6573, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });

        put((short) 0xFC30, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });

        put((short) 0x6A90, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });

        // Last of the five keys that share the sixteen-block layout. Each entry builds its own
        // arrays, so a change to that layout has to be repeated in every one of them.
        put((short) 0xF3D3, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });

        // Twenty-one blocks, six of them length-prefixed. Four blocks carry two prefix bytes each,
        // so expansion adds eight bytes. The next four entries (0x9D35, 0x7CA8, 0x636A, 0x82F7)
        // keep the same lengths and the same first two prefixes. They differ only in the second
        // byte of the third and fourth prefixes, which steps up by one from entry to entry.
        put((short) 0x432C, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x02, 0x3B
                } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x13
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        // Same layout as 0x432C, with 0x3C and 0x14 as the varying prefix bytes.
        put((short) 0x9D35, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x02, 0x3C
                } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x14
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        put((short) 0x7CA8, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x02, 0x3D
                } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x15
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        put((short) 0x636A, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x02, 0x3E
                } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x16
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        // Last of the 0x432C family, where the varying prefix bytes reach 0x3F and 0x17.
        put((short) 0x82F7, new DifVifBlock[] {
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x44, 0x6D
                } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x02, 0x3F
                } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x17
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
        });

        // Seven blocks: a length-prefixed field, a 4-byte field, a second length-prefixed field,
        // and then fixed fields. Only the two 2-byte blocks carry prefixes; those prefixes share
        // their second byte and differ in their first. The next four keys repeat this layout, with
        // the shared byte stepping from 0x3C to 0x3F.
        put((short) 0xAE6E, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3B
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3B
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        put((short) 0xE5F9, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3C
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3C
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        put((short) 0x51F1, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3D
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3D
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        put((short) 0xB08C, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3E
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3E
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        put((short) 0x0484, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3F
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3F
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        // Same seven lengths as 0xAE6E but with no prefixes at all. Expansion therefore only drops
        // the four leading bytes and any bytes that lie past the last field.
        put((short) 0xED3C, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
        });

        // The 0xAE6E layout plus a trailing 2-byte field with no prefix. The keys through 0x83B4
        // step the shared prefix byte from 0x3B to 0x3F in the same way.
        put((short) 0xB6DF, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3B
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3B
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        put((short) 0xDB02, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3C
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3C
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        put((short) 0x07B3, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3D
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3D
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        put((short) 0x5F05, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3E
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3E
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        put((short) 0x83B4, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] {
                        0x12, 0x3F
                } ),
                new DifVifBlock( 2, new byte[] {
                        0x22, 0x3F
                } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        // The eight-block layout of 0xB6DF with every prefix removed.
        put((short) 0xF173, new DifVifBlock[] {
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 1, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
        });

        // Five blocks. The last one has both a prefix and len 0, so its two prefix bytes are
        // written first, followed by the length-prefixed field including its length byte. The next
        // four keys change only the second byte of the 4-byte block's prefix, from 0x14 to 0x17.
        put((short) 0xD2BB, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x13
                } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        put((short) 0x1027, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x14
                } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        put((short) 0xF58D, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x15
                } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        put((short) 0xE616, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x16
                } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        put((short) 0x03BC, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] {
                        0x04, 0x17
                } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        // Same as 0xD2BB, but the 4-byte block has no prefix.
        put((short) 0x9C9A, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 0, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
        });

        // Seven blocks whose only prefixed field is the second, length-prefixed one. The remaining
        // fields have fixed widths that add up to 15 bytes.
        put((short) 0xA8ED, new DifVifBlock[] {
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 0, new byte[] {
                        0x0D, 0x6D
                } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 3, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 2, new byte[] { } ),
                new DifVifBlock( 4, new byte[] { } ),
        });
    }};

    /**
     * Returns a new array built from the payload, or the very same array when the key is unknown.
     * It throws ArrayIndexOutOfBoundsException if app_data has fewer than two bytes or ends before
     * the last field is read. It throws the generic Exception only for a length byte above 0xEF.
     * The four leading bytes and any bytes after the last field never appear in the output.
     */
    public static byte[] handleCompactFrame(byte[] app_data) throws Exception {
        // & binds tighter than |, so the second byte is masked before the OR. The first byte is
        // sign-extended by the shift, but the cast keeps only the low 16 bits. Example: bytes
        // 0xEC, 0x15 give 0xFFFFEC00 | 0x15, which casts to (short) 0xEC15 and matches that map
        // key.
        short formatFrameCRC = (short) (app_data[0] << 8 | app_data[1] & 0xFF);
        // A growable list is used because the output length depends on the layout and on every
        // length byte read. It is turned into an array only at the end.
        List<Byte> newAppData = new ArrayList<>();

        // Data starts after four leading bytes: the two key bytes plus two more, which are skipped
        // and not copied to the output.
        int pos = 4;
        // The short is boxed to Short, whose equals compares values, so the lookup finds the
        // entries that were put with (short) casts.
        DifVifBlock[] formatFrame = formatFrameDictionary.get(formatFrameCRC);
        if (formatFrame == null) {
            // The original array itself comes back, not a copy, so a caller writing into the
            // result also changes app_data.
            return app_data;
        }
        // Example with key 0x3327 and payload 33 27 x y a1..a4 b1..b4 02 c1 c2: the first two
        // blocks copy a1..a4 and b1..b4 while pos moves from 4 to 12. The third block reads 0x02,
        // so len is 3 and it copies 02 c1 c2. The result is those 11 bytes.
        for (DifVifBlock difvifBlock : formatFrame) {
            // Prefix bytes go out before the block's data; an empty prefix adds nothing.
            for (byte b : difvifBlock.difvif) {
                newAppData.add(b);
            }

            int len = difvifBlock.len;
            if (len == 0) {
                // LVAR: the length comes from the first data byte, which is copied as well
                int l = app_data[pos] & 0xFF;
                // Trace: 0xC3 gives 3, 0xD9 gives 9 and 0xE5 gives 5. A value below 0xC0 matches
                // no branch and is used as the count itself, so 0x05 stays 5.
                if (l >= 0xC0 && l <= 0xC9) {
                    l -= 0xC0;
                } else if (l >= 0xD0 && l <= 0xD9) {
                    l -= 0xD0;
                } else if (l >= 0xE0 && l <= 0xEF) {
                    l -= 0xE0;
                } else if (l > 0xEF) {
                    // Any byte from 0xF0 to 0xFF aborts the whole expansion, and nothing built so
                    // far is returned.
                    throw new Exception("Cannot manage this LVAR value");
                }
                // The +1 covers the length byte itself, which is copied along with the data. With
                // 0xC3 the field takes 4 bytes, the length byte plus three; with 0xE0 it takes
                // only the length byte.
                len = l + 1;
            }

            // A field that runs past the end of app_data makes this loop throw
            // ArrayIndexOutOfBoundsException.
            for (int i = pos; i < pos + len; i++) {
                newAppData.add(app_data[i]);
            }

            // pos always points at the first byte of the next block's field. Blocks must therefore
            // be listed in the order their fields appear in the payload, since one wrong len
            // shifts every later field.
            pos += len;
        }

        return toByteArray(newAppData);
    }

    /**
     * Copies the boxed bytes into a primitive array of the same size and order, unboxing each
     * Byte; an empty list gives an empty array.
     */
    private static byte[] toByteArray(List<Byte> list) {
        byte[] ret = new byte[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * One entry of a layout. len is the field width in bytes, where 0 means the width is taken
     * from the field's first byte, and difvif holds the bytes written before the field.
     */
    static class DifVifBlock {
        /**
         * Both fields are public and non-final, so changing one alters every later expansion that
         * uses that layout.
         */
        public int len;
        /**
         * Each block in the dictionary gets its own inline array, so no two blocks share a prefix
         * array.
         */
        public byte[] difvif;

        public DifVifBlock(int len, byte[] difvif) {
            this.len = len;
            this.difvif = difvif;
        }
    }
}
