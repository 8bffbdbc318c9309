#!/bin/bash
# Run by Maven: fetches android-libs.txt without dependency trees, puts its classes on the class
# path, compiles all resources with Debian's aapt and tells Robolectric where they are.
set -e
t=target
mkdir -p $t/libs $t/classes $t/test-classes/com/android/tools $t/gen
if ! cmp -s android-libs.txt $t/libs/done; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>.</outputDirectory><artifactItems>'
    while IFS=: read g a v k s; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${k:=aar}</type><destFileName>${s:-main}.$a.$k</destFileName></artifactItem>"
    done < android-libs.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $t/libs/pom.xml
  mvn -q -f $t/libs/pom.xml dependency:copy
  cp android-libs.txt $t/libs/done
fi
res=() packages=
for f in $t/libs/*.?ar; do
  d=${f%.*} to=$t/classes
  [[ $f == */test.* ]] && to=$t/test-classes
  if [[ $f == *.jar ]]; then unzip -qo $f -d $to; continue; fi
  rm -rf $d && unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $to
  [ ! -s $d/R.txt ] || packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] || res+=(-S $d/res)
done
find $t/libs -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages ${packages#:} -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" -J $t/gen -F $t/resources.apk
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm $t/gen/dev/jalrilix/app/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.jalrilix.app\n' \
  "$PWD/$t/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
