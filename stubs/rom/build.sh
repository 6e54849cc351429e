#!/bin/sh
# Assembles the stand-in ROMs (stubs/rom/*.a) with ACME; run by Maven (exec-maven-plugin,
# phase generate-resources): build.sh <output dir (target/classes)> <work dir (target/rom)>.
# Needs the Debian packages acme and console-setup-linux (for the chargen's font).
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=$1/assets
work=$2
mkdir -p "$out/c64" "$work"
gunzip -c /usr/share/consolefonts/Lat15-VGA8.psf.gz > "$work/Lat15-VGA8.psf"
asm() {
    acme -f plain -I "$src" -I "$work" -o "$out/$2" "$src/$1"
}
asm c64kernal.a c64/kernal.rom
asm c64basic.a c64/basic.rom
asm c64chargen.a c64/chargen.rom
