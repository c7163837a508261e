# Called by pom.xml: unzips the AARs, puts their classes in target/classes, and links
# src/main/res with their res/ into R.java (target/gen) and target/res.apk with Debian's aapt.
set -e
cd target
mkdir -p classes gen
res= pkgs=
for a in aar/*.aar; do
	d=${a%.aar}
	rm -rf $d && unzip -qo $a -d $d
	unzip -qo $d/classes.jar -d classes
	if [ -d $d/res ]; then
		find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
		res="$res -S $d/res"
		pkgs="$pkgs:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)"
	fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages ${pkgs#:}
