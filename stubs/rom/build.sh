#!/bin/sh
# Assembles the stand-in ROMs (stubs/rom/*.a) with ACME; run by Maven (exec-maven-plugin,
# phase generate-resources): build.sh <output dir (target/classes)> <work dir (target/rom)>.
# Needs the Debian packages acme and console-setup-linux (for the chargen's font).
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=$1/assets
work=$2
mkdir -p "$out/c64" "$out/drive" "$work"
gunzip -c /usr/share/consolefonts/Lat15-VGA8.psf.gz > "$work/Lat15-VGA8.psf"
asm() {
    acme -f plain -I "$src" -I "$work" -o "$out/$2" "$src/$1"
}
asm c64kernal.a c64/kernal.rom
asm c64basic.a c64/basic.rom
asm c64chargen.a c64/chargen.rom
# One stand-in DOS source (drive.a) for the three drive models.
for model in 1541 1571 1581; do
    case $model in
        1541) name=1541-II.251968-03.bin ;;
        1571) name=1571-rom.310654-05.bin ;;
        1581) name=1581-rom.318045-02.bin ;;
    esac
    acme -f plain -DMODEL=$model -o "$out/drive/$name" "$src/drive.a"
done
# VIC 20: its own KERNAL, the C64 stand-in's BASIC at $C000 and the same chargen; the NTSC patch
# is assembled from the PAL KERNAL's symbol list.
mkdir -p "$out/vic20"
acme -f plain -I "$src" -l "$work/vic20kernal.sym" -o "$out/vic20/kernal.rom" "$src/vic20kernal.a"
asm vic20basic.a vic20/basic.rom
asm c64chargen.a vic20/chargen.rom
asm vic20ntsc.a vic20/kernalNTSC
# C128 (c128*.a): KERNAL with the Z80 boot ROM, BASIC (c64basic.a at $4000), character ROM and
# the two patches ROMHandler applies.
mkdir -p "$out/c128"
asm c128kernal.a c128/kernal.318020-03.bin
asm c128basic.a c128/basic.318022-01.bin
asm c128chargen.a c128/characters.390059-01.bin
acme -f plain -DPATCH=5 -o "$out/c128/kernal.318020-05" "$src/c128patch.a"
acme -f plain -DPATCH=2 -o "$out/c128/basic.318022-02" "$src/c128patch.a"
