# Unpacks the AARs that Maven copied to target/aar onto the class path (target/classes),
# links the app's resources with theirs into target/app.apk (read by Robolectric) and
# compiles the libraries' R classes; the app keeps its committed R.java.
set -e
t=target
mkdir -p $t/classes $t/gen $t/x
res=; pkgs=
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  rm -rf $d; unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages ${pkgs#:} -J $t/gen -F $t/app.apk
rm $t/gen/com/melmevio/dairymanager/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
