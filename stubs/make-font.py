#!/usr/bin/python3
# フォントの代用品（スタンドイン）: 本物の DragonQuestFCIntact フォントではない。
# Debian の fonts-misaki（8×8 ドットの日本語フォント、改変した複製を許すライセンス）を
# python3-fonttools で DragonQuestFCIntact という名前に付け替え、
# ~/.local/share/fonts/ に書き出して fc-cache を実行する。
# 実行: /usr/bin/python3 stubs/make-font.py
import os
import subprocess

from fontTools.ttLib import TTFont

SOURCE = "/usr/share/fonts/truetype/misaki/misaki_gothic.ttf"
NAME = "DragonQuestFCIntact"

font = TTFont(SOURCE)
# ファミリ名(1)・固有名(3)・フルネーム(4)・PostScript名(6)をすべての言語で付け替える
for record in font["name"].names:
	if record.nameID in (1, 3, 4, 6):
		record.string = NAME
directory = os.path.expanduser("~/.local/share/fonts")
os.makedirs(directory, exist_ok=True)
font.save(os.path.join(directory, NAME + ".ttf"))
subprocess.run(["fc-cache", "-f", directory], check=True)
