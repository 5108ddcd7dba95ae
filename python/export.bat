@echo off
rem Usage: export.bat -d PROJECT -e DATA -s SETTINGS
python "%~dp0export.py" %*
