"""Stand-in for the external scoring script that ApkPipeline runs as `python api.py <file>`.

It opens the file as an apk (a zip), counts the distinct android.permission.* names that its
AndroidManifest.xml asks for, plain text or Android's binary XML (UTF-16LE strings), and prints
one JSON object {"score": ..., "degree": ...}. A file it can't score gets a reason on stderr and
a non-zero exit.
"""
import json
import re
import sys
import zipfile

PERMISSION = re.compile(r'android\.permission\.[A-Za-z0-9_]+')


def manifest_text(data):
    # Android's binary XML starts with the chunk type 0x0003; its string pool is UTF-16LE.
    if data[:2] == b'\x03\x00':
        return data.decode('utf-16le', errors='ignore')
    return data.decode('utf-8', errors='ignore')


def main(path):
    try:
        with zipfile.ZipFile(path) as apk:
            data = apk.read('AndroidManifest.xml')
    except zipfile.BadZipFile:
        sys.exit('not an apk (no zip): %s' % path)
    except KeyError:
        sys.exit('no AndroidManifest.xml in %s' % path)
    count = len(set(PERMISSION.findall(manifest_text(data))))
    score = max(0, 100 - 10 * count)
    degree = 'safe' if score >= 80 else 'normal' if score >= 60 else 'risky'
    print(json.dumps({'score': score, 'degree': degree}))


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: python api.py <file>')
    main(sys.argv[1])
